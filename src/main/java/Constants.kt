/**
 * Compile-time string keys for identifiers, tokens, statuses, paging, date ranges and score
 * queries. Each const val is inlined where it is used, so other modules see a changed value only
 * after they recompile. Keep each value exact: most are camelCase, but CONTRACT_STATUS_KEY is
 * snake_case.
 */
const val VOUCHER_ID = "voucherId"
const val TOKEN_KEY = "token"
const val CODE_KEY = "code"
const val VERSION_KEY = "version"
const val VEHICLE_KEY = "vehicle"
const val COUNTRY_CODE_KEY = "countryCode"
const val USER_TOKEN_KEY = "userToken"
const val USER_ACCESS_TOKEN_KEY = "accessToken"
const val USER_REFRESH_TOKEN_KEY = "refreshToken"
const val ID_TYPE_KEY = "idType"
const val ID_VALUE_KEY = "idValue"
const val EXTERNAL_ID_KEY = "externalId"
const val PHONE_KEY = "phone"
const val ACCEPTED_KEY = "accepted"
const val USER_NAME_KEY = "userName"
const val STATUS_KEY = "status"
const val TRANSACTION_STATUS_KEY = "transactionStatus"
const val CONTRACT_STATUS_KEY = "contract_status"
const val TYPE_KEY = "type"
const val CONTRACT_KEY = "contract"
const val VOUCHER_REQUEST_KEY = "voucherRequestId"
const val PAGE_KEY = "page"
const val PAGE_SIZE_TO_KEY = "pageSize"
const val DATE_FROM_KEY = "dateFrom"
const val DATE_TO_KEY = "dateTo"

/**
 * Keys for score queries: one score type or a list of them, whether to include the previous
 * period, and the period itself.
 */
const val SCORE_TYPES_KEY = "scoreTypes"
const val SCORE_TYPE_KEY = "scoreType"
const val INCLUDE_PREVIOUS_PERIOD_KEY = "includePrevPeriod"
const val PERIOD_KEY = "period"
