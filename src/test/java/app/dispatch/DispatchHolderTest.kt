/*
 * Robolectric tests of DispatchHolder. A holder is built from a target and an int, or from an int
 * alone, and acts on its target through whichever callback the test calls. The roles covered are
 * Retrofit futures and continuations, install-referrer setup, telemetry, timestamp offsets, report
 * forwarding, a Vector, a latch and runtime assembly. The runner supplies the Android Parcel,
 * Looper and package classes these roles touch.
 */
package app.dispatch

import android.os.Parcel
import api.RouteService
import api.RouteUtil
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse
import com.android.installreferrer.api.InstallReferrerStateListener
import com.google.android.gms.common.internal.TelemetryData
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.transsion.athena.attribution.ReferrerTask
import component.ComponentPart
import deps.Dependency
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Vector
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import reporting.ReportSink
import retrofit2.Call
import retrofit2.HttpException
import retrofit2.Response
import runtime.ComponentRuntime
import runtime.Module
import runtime.RuntimeParts
import store.StoreReferrerClient
import telemetry.TelemetryClient
import telemetry.TelemetryService
import timing.FixedTimestamp
import timing.OffsetSource
import timing.OffsetTimestamp
import timing.Timestamp

@RunWith(RobolectricTestRunner::class)
class DispatchHolderTest {

    @Test
    fun cacheKeyDigestTakesTheBytesThenTheLength() {
        val digest = MessageDigest.getInstance("SHA-256")
        // Kind 15 writes the bytes first, then the length as a Long.
        DispatchHolder(15).update(byteArrayOf(7, 8), 5L, digest)
        // The expected input is 7, 8, then 5 as eight big-endian bytes; any other order or width
        // changes the SHA-256.
        val expected = MessageDigest.getInstance("SHA-256").digest(byteArrayOf(7, 8, 0, 0, 0, 0, 0, 0, 0, 5))
        assertArrayEquals(expected, digest.digest())
    }

    @Test
    fun httpCallbacksCompleteTheFutureOrResumeTheContinuation() {
        // A real Retrofit Call, made only to pass to the callbacks; it is never executed, so no
        // server is needed.
        val call = RouteUtil.serviceFor("http://localhost").create(RouteService::class.java).fetchRoutes("", emptyMap()) as Call<Any?>
        val ok = Response.success<Any?>("body")
        val failed = Response.error<Any?>(404, "gone".toResponseBody())
        val error = RuntimeException("down")

        val future = CompletableFuture<Any?>()
        // Kind 6 completes the future with the whole Response, not its body, and onFailure
        // completes it exceptionally.
        DispatchHolder(future, 6).onResponse(call, ok)
        assertSame(ok, future.get())
        val failedFuture = CompletableFuture<Any?>()
        DispatchHolder(failedFuture, 6).onFailure(call, error)
        assertTrue(failedFuture.isCompletedExceptionally)

        val results = ArrayList<Result<Any?>>()
        val continuation = object : Continuation<Any?> {
            override val context = EmptyCoroutineContext
            override fun resumeWith(result: Result<Any?>) {
                results.add(result)
            }
        }
        // Kind 0 resumes a Continuation. A success resumes with the body, an error status with an
        // HttpException holding the code, and a failure with the same Throwable.
        DispatchHolder(continuation, 0).onResponse(call, ok)
        DispatchHolder(continuation, 0).onResponse(call, failed)
        DispatchHolder(continuation, 0).onFailure(call, error)
        assertEquals("body", results[0].getOrThrow())
        assertEquals(404, (results[1].exceptionOrNull() as HttpException).code())
        assertSame(error, results[2].exceptionOrNull())
    }

    @Test
    fun installReferrerSetupAlwaysEndsTheConnection() {
        // The checks right after startConnection need this client to report setup finished to the
        // holder before it returns.
        val client = StoreReferrerClient("utm_source=test")
        val task = ReferrerTask(client)
        client.startConnection(DispatchHolder(task, 0))
        // On OK the referrer is copied into the task, the task is finished, and the connection is
        // ended.
        assertEquals("utm_source=test", task.referrer)
        assertTrue(task.finished && client.ended)

        val unavailable = ReferrerTask(StoreReferrerClient("x"))
        // A non-OK response leaves the task unfinished but still ends the connection.
        DispatchHolder(unavailable, 0).onInstallReferrerSetupFinished(InstallReferrerResponse.SERVICE_UNAVAILABLE)
        assertFalse(unavailable.finished)
        assertTrue((unavailable.c as StoreReferrerClient).ended)

        var ended = false
        // The client's getInstallReferrer throws, yet the connection must still be ended and the
        // task stay unfinished.
        val throwing = ReferrerTask(object : InstallReferrerClient() {
            override fun isReady() = true
            override fun startConnection(listener: InstallReferrerStateListener) {}
            override fun endConnection() {
                ended = true
            }
            override fun getInstallReferrer() = throw IllegalStateException("no service")
        })
        DispatchHolder(throwing, 0).onInstallReferrerSetupFinished(InstallReferrerResponse.OK)
        assertFalse(throwing.finished)
        assertTrue(ended)
    }

    /**
     * Fake acting as both the client and its own service; with fail set, zad throws before
     * anything is recorded.
     */
    private class Telemetry(val fail: Boolean) : TelemetryService, TelemetryClient {
        override val service get() = this
        var sent: Parcel? = null

        override fun zaa(): Parcel = Parcel.obtain()

        override fun zad(code: Int, parcel: Parcel) {
            if (fail) throw IllegalStateException("service gone")
            assertEquals(1, code)
            sent = parcel
        }
    }

    @Test
    fun telemetryIsSentBeforeTheTaskCompletes() {
        val telemetry = Telemetry(false)
        val source = TaskCompletionSource<Void?>()
        // On success the TelemetryData goes through the service as call 1, and only then is the
        // task completed.
        DispatchHolder(TelemetryData(3, null), 0).accept(telemetry, source)
        val parcel = telemetry.sent!!
        parcel.setDataPosition(0)
        // The parcel holds the int 1, then the TelemetryData, which reads back with the 3 it was
        // built with.
        assertEquals(1, parcel.readInt())
        assertEquals(3, TelemetryData.CREATOR.createFromParcel(parcel).zaa())
        assertTrue(source.task.isComplete)

        val failing = TaskCompletionSource<Void?>()
        // A throwing send escapes accept, where runCatching catches it, and the task stays
        // incomplete.
        runCatching { DispatchHolder(TelemetryData(3, null), 0).accept(Telemetry(true), failing) }
        assertFalse(failing.task.isComplete)
    }

    @Test
    fun applyOffsetWrapsAllButFixedTimestamps() {
        // With an offset of 300, applyOffset wraps a timestamp with -300 and keeps the original as
        // base; a FixedTimestamp comes back as the same object.
        val holder = DispatchHolder(object : OffsetSource {
            override fun offset() = 300L
        }, 0)
        val fixed = object : FixedTimestamp {}
        val other = object : Timestamp {}
        assertSame(fixed, holder.applyOffset(fixed))
        val wrapped = holder.applyOffset(other) as OffsetTimestamp
        assertEquals(-300L, wrapped.offset)
        assertSame(other, wrapped.base)
    }

    @Test
    fun forwardingRolesReachTheirTargets() {
        val reports = ArrayList<String?>()
        // report forwards all five arguments to the sink, which records only message and code.
        DispatchHolder(object : ReportSink {
            override fun report(message: String?, code: Int, exception: Throwable?, data: ByteArray?, headers: Map<String, List<String>>?) {
                reports.add("$message $code")
            }
        }, 0).report("sent", 200, null, null, null)
        assertEquals(listOf("sent 200"), reports)

        // Given only an int, the holder's target is a Vector that addEntry appends any object to.
        val entries = DispatchHolder(0)
        entries.addEntry(RouteUtil())
        assertEquals(1, (entries.target as Vector<*>).size)

        val latch = CountDownLatch(1)
        // onComplete on a finished Task counts the latch from 1 to 0.
        DispatchHolder(latch, 0).onComplete(Tasks.forResult(null))
        assertEquals(0, latch.count)
    }

    @Test
    fun createBuildsAComponentRuntimeFromItsParts() {
        val dependency = object : Dependency {}
        val module = object : Module {}
        val parts = RuntimeParts().apply {
            a = dependency; b = dependency; c = dependency; d = dependency
            e = module; f = module
            i = object : ComponentPart {}
        }
        // create hands each slot to the matching ComponentRuntime parameter, so the same instances
        // come back.
        val runtime = DispatchHolder(parts, 0).create() as ComponentRuntime
        assertSame(dependency, runtime.a)
        assertSame(module, runtime.f)

        // A Dependency in e, which is typed Module, makes create throw ClassCastException instead
        // of building a runtime.
        parts.e = dependency
        assertTrue(runCatching { DispatchHolder(parts, 0).create() }.exceptionOrNull() is ClassCastException)
    }
}
