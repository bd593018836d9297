// Stand-in for the VIN decoding web API, which can't be reached here: a small HTTP server on localhost that checks
// each request's control sum with its own key and secret (settings stub.api.key and stub.secret.key) and decodes
// the VIN itself: region and maker from the WMI, model years, plant, serial number and the check digit.
package calvetra.suhomiro.vin_decoder.stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.apache.commons.codec.digest.DigestUtils

class VinApiServer(
    private val apiKey: String = System.getProperty("stub.api.key", "YOUR_API_KEY"),
    private val secretKey: String = System.getProperty("stub.secret.key", "YOUR_SECRET_KEY")
) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            val (key, controlSum, id, file) = exchange.requestURI.path.split("/").takeLast(4)
            val vin = file.removeSuffix(".json")
            val rows = decode(vin)
            val (status, body) = when {
                key != apiKey || controlSum != DigestUtils.sha1Hex("$vin|$id|$apiKey|$secretKey").take(10) -> 401 to mapOf("error" to "wrong control sum")
                id == "info" -> 200 to mapOf("decode" to rows.map { it.first })
                id == "decode" -> 200 to mapOf("decode" to rows.map { mapOf("label" to it.first, "value" to it.second) })
                else -> 404 to mapOf("error" to "unknown request")
            }
            val bytes = Gson().toJson(body).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    companion object {
        private val MAKERS = mapOf(
            "1HG" to "Honda", "JHM" to "Honda", "1FA" to "Ford", "WVW" to "Volkswagen", "WBA" to "BMW",
            "VF1" to "Renault", "ZFA" to "Fiat", "YV1" to "Volvo", "KMH" to "Hyundai", "JT2" to "Toyota"
        )
        private const val YEARS = "ABCDEFGHJKLMNPRSTVWXY123456789" //from 1980 and 2010
        private const val VALUES = "0123456789.ABCDEFGH..JKLMN.P.R..STUVWXYZ" //index % 10 is the check digit value
        private val WEIGHTS = intArrayOf(8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2)

        /** Label and value pairs of a VIN; none for one that can't be decoded */
        fun decode(vin: String): List<Pair<String, Any>> {
            // Only these ten WMI prefixes decode, so a VIN from any other maker gets no rows here,
            // where the live API knows far more makers.
            val maker = MAKERS[vin.take(3)]
            val year = YEARS.indexOf(vin.getOrElse(9) { '.' })
            if (vin.length != 17 || maker == null || year < 0 || vin.any { it == '.' || it !in VALUES }) return emptyList()
            val sum = vin.indices.sumOf { VALUES.indexOf(vin[it]) % 10 * WEIGHTS[it] } % 11
            val checkDigit = if (sum == 10) 'X' else '0' + sum
            return listOf(
                "Region" to when (vin[0]) {
                    in '1'..'5' -> "North America"
                    '6', '7' -> "Oceania"
                    in '8'..'9' -> "South America"
                    in 'A'..'H' -> "Africa"
                    in 'J'..'R' -> "Asia"
                    else -> "Europe"
                },
                "Manufacturer" to maker,
                "Model Year" to listOf("${1980 + year}", "${2010 + year}"),
                "Plant" to vin.substring(10, 11),
                "Serial Number" to vin.substring(11),
                "Check Digit" to mapOf("given" to vin.substring(8, 9), "valid" to "${vin[8] == checkDigit}")
            )
        }
    }
}
