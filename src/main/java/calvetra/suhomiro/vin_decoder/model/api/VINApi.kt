/*
 * Two Retrofit GET calls that put the key, control sum and VIN in the path and differ only in the
 * info or decode segment and the reply type; each returns a Call that sends nothing until it is
 * enqueued or executed.
 */
package calvetra.suhomiro.vin_decoder.model.api

import calvetra.suhomiro.vin_decoder.model.data.VINCheck
import calvetra.suhomiro.vin_decoder.model.data.VINInfo
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

/**
 * VIN decoding web API; controlSum is the signature of the request
 *
 */
interface VINApi {
    @GET("{apiKey}/{controlSum}/info/{vin}.json")
    fun getCheck(
        @Path("apiKey") apiKey: String,
        @Path("controlSum") controlSum: String,
        @Path("vin") vin: String
    ): Call<VINCheck>

    @GET("{apiKey}/{controlSum}/decode/{vin}.json")
    fun getInfo(
        @Path("apiKey") apiKey: String,
        @Path("controlSum") controlSum: String,
        @Path("vin") vin: String
    ): Call<VINInfo>
}
