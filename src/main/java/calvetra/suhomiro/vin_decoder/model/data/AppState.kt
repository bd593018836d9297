/*
 * One sealed state per request: Loading while in flight, then Success with the parsed body,
 * possibly null, or Error with the cause.
 */
package calvetra.suhomiro.vin_decoder.model.data

/**
 * States of the VIN check request
 *
 */
sealed class AppStateCheck {
    data class Success(val data: VINCheck?) : AppStateCheck()
    data class Error(val error: Throwable) : AppStateCheck()
    object Loading : AppStateCheck()
}

/**
 * States of the VIN information (full report) request
 *
 */
sealed class AppStateInfo {
    data class Success(val data: VINInfo?) : AppStateInfo()
    data class Error(val error: Throwable) : AppStateInfo()
    object Loading : AppStateInfo()
}
