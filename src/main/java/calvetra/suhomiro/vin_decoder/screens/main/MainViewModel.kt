/*
 * Sends the two VIN API requests and gives each its own LiveData of sealed states. Each request
 * first sets Loading with setValue, so it must be called on the main thread, then enqueues the
 * call; postTo maps the reply or failure to Success or Error and posts it, which works from any
 * callback thread. A check whose label list is not empty also prepends the VIN to the stored
 * history.
 */
package calvetra.suhomiro.vin_decoder.screens.main

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import calvetra.suhomiro.vin_decoder.model.api.VINApi
import calvetra.suhomiro.vin_decoder.model.data.AppStateCheck
import calvetra.suhomiro.vin_decoder.model.data.AppStateInfo
import calvetra.suhomiro.vin_decoder.utils.addHistory
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * ViewModel of the main screen: sends the VIN requests and keeps their states
 *
 */
class MainViewModel(private val api: VINApi, application: Application) : AndroidViewModel(application) {
    val checkData = MutableLiveData<AppStateCheck>()
    val infoData = MutableLiveData<AppStateInfo>()

    fun getVINCheckData(vin: String, apiKey: String, controlSum: String) {
        checkData.value = AppStateCheck.Loading
        api.getCheck(apiKey, controlSum, vin).postTo(checkData, { data ->
            if (!data?.decode.isNullOrEmpty()) addHistory(vin, getApplication()) //Remember checked VIN
            AppStateCheck.Success(data)
        }, { AppStateCheck.Error(it) })
    }

    fun getVINInfoData(vin: String, apiKey: String, controlSum: String) {
        infoData.value = AppStateInfo.Loading
        api.getInfo(apiKey, controlSum, vin).postTo(infoData, { AppStateInfo.Success(it) }, { AppStateInfo.Error(it) })
    }

    private fun <T, S> Call<T>.postTo(state: MutableLiveData<S>, success: (T?) -> S, error: (Throwable) -> S) =
        enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) =
                state.postValue(if (response.isSuccessful) success(response.body()) else error(HttpException(response)))

            override fun onFailure(call: Call<T>, t: Throwable) = state.postValue(error(t))
        })
}
