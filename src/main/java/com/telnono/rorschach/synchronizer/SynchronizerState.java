/*
 * Defines four synchronizer states as constants, declared from IDLE through STOPPING.
 */
package com.telnono.rorschach.synchronizer;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SynchronizerState {
  IDLE,
  RUNNING,
  SYNCHRONIZING,
  STOPPING;

  /**
   * Kotlin EnumEntries list built from values(), in declaration order.
   */
  private static final EnumEntries<SynchronizerState> ENTRIES = EnumEntriesKt.enumEntries(values());
}
