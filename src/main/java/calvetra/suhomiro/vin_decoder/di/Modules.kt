/*
 * Builds the Koin graph: one app-wide VINApi made by Retrofit with Gson, and a MainViewModel built
 * from it and the Application. The base URL property is read only when that single is first
 * created, so later changes to it are not seen.
 */
package calvetra.suhomiro.vin_decoder.di

import calvetra.suhomiro.vin_decoder.model.api.VINApi
import calvetra.suhomiro.vin_decoder.screens.main.MainViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

const val API_URL = "https://api.vindecoder.eu/3.2/" //VIN API address, the setting "vin.api.url" replaces it

val application = module {
    single<VINApi> {
        Retrofit.Builder()
            .baseUrl(System.getProperty("vin.api.url", API_URL))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(VINApi::class.java)
    }
    viewModel { MainViewModel(get(), androidApplication()) }
}
