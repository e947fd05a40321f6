// A stand-in for the profile server, which can't be had here; the tests serve it on localhost.
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.tn.rxindexapp.domain.model.Chamber
import com.tn.rxindexapp.domain.model.DoctorProfile
import com.tn.rxindexapp.domain.model.SpecialtyCatalogue
import com.tn.rxindexapp.domain.model.Verification
import com.tn.rxindexapp.domain.model.VerificationStatus
import java.net.InetSocketAddress
import java.util.UUID

/**
 * The profile server's routes on the JDK's [HttpServer], one doctor held in memory, JSON as Gson
 * writes the domain classes. Tests set [profile], [verification] and [catalogue] and read what the
 * app pushed.
 */
class ProfileServer(port: Int) {
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)

    /** The doctor's profile with its chambers; null until something was stored. */
    @Volatile var profile: DoctorProfile? = null
    @Volatile var verification: Verification? = null
    @Volatile var catalogue = SpecialtyCatalogue.SEED

    /** The last specialty pick, as sent: `key` and `other`. */
    @Volatile var specialty: Map<*, *>? = null

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val body = exchange.requestBody.bufferedReader().readText()
        val (code, reply) = route(exchange.requestMethod, exchange.requestURI.path.removePrefix("/"), body)
        val bytes = reply?.let { gson.toJson(it).toByteArray() }
        exchange.sendResponseHeaders(code, bytes?.size?.toLong() ?: -1)
        bytes?.let { exchange.responseBody.write(it) }
    }

    @Synchronized
    private fun route(method: String, path: String, body: String): Pair<Int, Any?> {
        val held = profile ?: DoctorProfile.EMPTY.copy(chambers = emptyList(), activeChamberId = "")
        val chamberId = path.removePrefix("chambers/").takeIf { it != path }
        return when {
            method == "GET" && path == "profile" -> (if (profile == null) 404 else 200) to profile
            method == "PUT" && path == "profile" -> {
                val sent = gson.fromJson(body, DoctorProfile::class.java)
                val identityChanged = sent.name != held.name || sent.bmdc != held.bmdc
                if (verification?.status == VerificationStatus.Pending && identityChanged) return 423 to null
                profile = held.copy(
                    name = sent.name,
                    bmdc = sent.bmdc,
                    degrees = sent.degrees,
                    designation = sent.designation,
                    institute = sent.institute,
                )
                200 to profile
            }
            method == "POST" && path == "chambers" -> {
                val sent = gson.fromJson(body, Chamber::class.java)
                val taken = sent.id == "default" || held.chambers.any { it.id == sent.id }
                val chamber = if (taken) sent.copy(id = UUID.randomUUID().toString()) else sent
                profile = held.copy(chambers = held.chambers + chamber)
                200 to chamber
            }
            chamberId != null && held.chambers.none { it.id == chamberId } -> 404 to null
            method == "PUT" && chamberId != null -> {
                val chamber = gson.fromJson(body, Chamber::class.java).copy(id = chamberId)
                profile = held.copy(chambers = held.chambers.map { if (it.id == chamberId) chamber else it })
                200 to chamber
            }
            method == "DELETE" && chamberId != null -> {
                profile = held.copy(chambers = held.chambers.filterNot { it.id == chamberId })
                200 to null
            }
            method == "PUT" && path == "active-chamber" -> {
                val active = gson.fromJson(body, Map::class.java)["id"]
                if (held.chambers.none { it.id == active }) return 404 to null
                profile = held.copy(activeChamberId = active as String)
                200 to null
            }
            method == "GET" && path == "verification" -> (if (verification == null) 404 else 200) to verification
            method == "GET" && path == "specialties" -> 200 to catalogue
            method == "PUT" && path == "specialty" -> {
                specialty = gson.fromJson(body, Map::class.java)
                200 to null
            }
            else -> 404 to null
        }
    }
}
