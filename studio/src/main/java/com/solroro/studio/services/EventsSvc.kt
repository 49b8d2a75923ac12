/*
 * Keeps the user's current event in local storage as JSON and keeps it in step with the server.
 * load re-checks the stored event by its id, then replaces the stored copy, drops it or leaves it.
 * validateEvent and joinEvent ask the server by code or by id and store any event that comes back.
 * Every call turns a Retrofit response into an APIResponse through parseResponse, and a thrown
 * call becomes an empty response with code 0.
 */
package com.solroro.studio.services

import com.solroro.studio.models.domain.EventDomainModel
import com.solroro.studio.models.server.EventServerModel
import com.solroro.studio.services.api.APIResponse
import com.solroro.studio.services.api.APISvc
import com.solroro.studio.services.api.ResponseError
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import retrofit2.Response

class EventsSvc : KoinComponent {

  private val apiSvc: APISvc by inject()
  private val localDataSvc: LocalDataSvc by inject()

  suspend fun init() = load()

  suspend fun load() {
    getCurrentEvent()?.let { currentEvent ->
      // Set once the server answers with anything other than a server-side error.
      var serverAnswered = false
      val response = try {
        apiSvc.api.validateEventCode(currentEvent.id).let { serverResponse ->
          serverAnswered = serverResponse.code() < 500
          parseResponse(serverResponse)
        }
      } catch (e: Throwable) {
        e.printStackTrace()
        APIResponse<EventServerModel>(null, null, 0)
      }

      // A saved event the server no longer returns, or that fails to store, is dropped, so a stale
      // event does not survive a refresh; a network failure or server-side error keeps it, since
      // the server has not judged the event.
      try {
        response.result?.let { responseResult ->
          saveCurrentEvent(responseResult)
        } ?: run { if (serverAnswered) deleteCurrentEvent() }
      } catch (e: Exception) {
        e.printStackTrace()
        deleteCurrentEvent()
      }
    }
  }

  suspend fun validateEvent(eventCode: String): EventDomainModel? {
    val response = try {
      parseResponse(apiSvc.api.validateEventCode(pinCode = eventCode))
    } catch (e: Throwable) {
      e.printStackTrace()
      APIResponse<EventServerModel>(null, null, 0)
    }

    return try {
      // The event is saved before toModel runs, so if conversion throws, null is returned even
      // though the new event is already stored.
      response.result?.let { responseResult ->
        saveCurrentEvent(responseResult)
      }
      response.result?.toModel()
    } catch (e: Exception) {
      e.printStackTrace()
      null
    }
  }

  suspend fun joinEvent(eventId: String): EventDomainModel? {
    val response = try {
      parseResponse(apiSvc.api.joinEvent(eventId))
    } catch (e: Throwable) {
      e.printStackTrace()
      APIResponse<EventServerModel>(null, null, 0)
    }

    // Unlike validateEvent, saving and conversion here are not caught, so their exceptions reach
    // the caller.
    response.result?.let { responseResult ->
      saveCurrentEvent(responseResult)
    }
    return response.result?.toModel()
  }

  private fun parseResponse(response: Response<EventServerModel>): APIResponse<EventServerModel> {
    val code = response.code()
    // A 2xx response keeps its body, which may be null, with no error. Otherwise the error body is
    // decoded as ResponseError, and a missing or undecodable body gives a null error but keeps the
    // code.
    return if (response.isSuccessful) {
      APIResponse(response.body(), null, code)
    } else {
      try {
        APIResponse(null, Json.decodeFromString<ResponseError>(response.errorBody()!!.string()), code)
      } catch (e: Exception) {
        APIResponse(null, null, code)
      }
    }
  }

  fun getCurrentEvent(): EventDomainModel? {
    val currentEventJsonString = localDataSvc.getString(LocalDataKey.CurrentEvent)
    // An empty stored string means no event, and corrupt JSON also gives null instead of throwing.
    val currentEventServerModel = if (currentEventJsonString != "") {
      try {
        Json.decodeFromString<EventServerModel?>(currentEventJsonString)
      } catch (e: Exception) {
        e.printStackTrace()
        null
      }
    } else null

    return currentEventServerModel?.toModel()
  }

  fun deleteCurrentEvent() {
    localDataSvc.removeObject(LocalDataKey.CurrentEvent)
  }

  private fun saveCurrentEvent(event: EventServerModel) {
    // This writes the same EventServerModel JSON that getCurrentEvent decodes, so the two must
    // change together.
    val newCurrentEventJsonString = Json.encodeToString<EventServerModel>(event)
    localDataSvc.saveString(
      key = LocalDataKey.CurrentEvent,
      value = newCurrentEventJsonString
    )
  }
}
