package com.telnono.drivekit.shared

/**
 * The SDK's facade. Its type keys the Koin scope that DriveKit's components live in.
 */
class DriveKit
