package calvetra.suhomiro.vin_decoder.model.data

/**
 * Answer of the VIN check: the labels of the data available for the VIN
 */
data class VINCheck(val decode: List<String>?)

/**
 * Answer of the VIN information request: the full report
 */
data class VINInfo(val decode: List<Decode>?)

/**
 * One report row: the value is text, a list or an object, as the API sends it
 */
data class Decode(val label: String?, var value: Any?)
