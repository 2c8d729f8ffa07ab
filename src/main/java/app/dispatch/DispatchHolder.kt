/*
 * Gathers unrelated callback roles in one holder: hashing a length into a digest, answering
 * Retrofit calls, forwarding reports, counting down on task completion, handling install referrer
 * setup, building a ComponentRuntime and sending telemetry. Each method casts the target to the
 * one type it needs, so a holder serves only the roles that match the target it was built with,
 * and any other call throws ClassCastException. The secondary constructor picks that target from
 * the kind. The Retrofit callbacks also branch on kind, completing a future for kind 6 and
 * resuming a coroutine otherwise.
 */
package app.dispatch

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import api.RouteUtil
import cachekey.DigestUpdater
import callbacks.MainThreadCallback
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.google.android.gms.common.api.internal.RemoteCall
import com.google.android.gms.common.internal.TelemetryData
import com.google.android.gms.internal.base.zac
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.transsion.athena.attribution.ReferrerTask
import component.ComponentPart
import deps.Dependency
import factory.Listener
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.HashMap
import java.util.Vector
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import kotlin.coroutines.Continuation
import logging.AppLog
import reporting.ErrorListener
import reporting.ReportSink
import runtime.ComponentRuntime
import runtime.Module
import runtime.RuntimeParts
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import telemetry.TelemetryClient
import telemetry.TelemetryService
import timing.FixedTimestamp
import timing.OffsetSource
import timing.OffsetTimestamp
import timing.Timestamp

/**
 * Holds one target and an int kind, and neither is reassigned, so the role chosen at construction
 * stays fixed for the object's life.
 */
class DispatchHolder(
    @JvmField val target: Any, @JvmField val kind: Int
) : DigestUpdater, Callback<Any?>, ErrorListener, OnCompleteListener<Any?>,
    InstallReferrerStateListener, Listener, RemoteCall<Any, Any> {

    override fun create(): Any {
        // This works only when the primary constructor was given a RuntimeParts target, since none
        // of the objects made by the secondary constructor is one.
        val parts = target as RuntimeParts
        // Each field of the parts is cast to its slot type. A field of another type throws
        // ClassCastException.
        return ComponentRuntime(
            parts.a as Dependency,
            parts.b as Dependency,
            parts.c as Dependency,
            parts.d as Dependency,
            parts.e as Module,
            parts.f as Module,
            parts.i as ComponentPart
        )
    }

    companion object {
        @JvmField
        var instance: DispatchHolder? = null
    }

    // The kind selects the role of this holder and the type of its target
    constructor(kind: Int) : this(
        when (kind) {
            1 -> Bundle()
            5 -> Any()
            8 -> ArrayDeque<Any>()
            13 -> HashMap<Any, Any>()
            // Eight bytes hold exactly one long, which update() rewrites from position 0 on every
            // call.
            15 -> ByteBuffer.allocate(Long.SIZE_BYTES)
            else -> Vector<RouteUtil>()
        }, kind
    ) {
        if (kind == 5) {
            Handler(Looper.getMainLooper(), MainThreadCallback(this, 1))
        }
    }


    /**
     * Feeds the bytes and then the length, as an 8-byte big-endian long, into the digest; for
     * example length 5L appends 00 00 00 00 00 00 00 05. It needs a kind 15 holder and a Long
     * length, or a cast throws.
     */
    override fun update(bytes: ByteArray, length: Any, digest: MessageDigest) {
        val value: Long = length as Long
        digest.update(bytes)
        // The buffer is shared by every call on this holder, so the reset, write and read happen
        // under its lock. Without the reset to 0, a second putLong would overflow the 8-byte
        // buffer.
        synchronized(target) {
            (target as ByteBuffer).position(0)
            digest.update(target.putLong(value).array())
        }
    }

    // Sends the telemetry data to the service and completes the task
    override fun accept(client: Any, source: Any) {
        val telemetryClient = client as TelemetryClient
        val completionSource = source as TaskCompletionSource<Void?>
        val service = telemetryClient.service as TelemetryService
        val telemetryData = target as TelemetryData
        val parcel = service.zaa()
        zac.zac(parcel, telemetryData)
        service.zad(1, parcel)

        // The task completes only after the service call returns. If an earlier step throws, the
        // exception leaves accept and the task is not completed here.
        completionSource.setResult(null)
    }

    override fun report(message: String?, code: Int, exception: Throwable?, data: ByteArray?, headers: Map<String, List<String>>?) {
        (target as ReportSink).report(message, code, exception, data, headers)
    }

    fun addEntry(entry: RouteUtil) {
        (target as Vector<RouteUtil>).addElement(entry)
    }

    fun applyOffset(timestamp: Timestamp): Timestamp {
        // A FixedTimestamp passes through unchanged. Any other timestamp is wrapped with the
        // negated offset, e.g. offset 300 gives OffsetTimestamp(-300, timestamp).
        return if (timestamp is FixedTimestamp) timestamp else OffsetTimestamp(
            -((target as OffsetSource).offset()), timestamp
        )
    }

    /**
     * Retrofit calls this for network errors and thrown exceptions, not for HTTP error statuses,
     * which arrive in onResponse.
     */
    override fun onFailure(call: Call<Any?>, e: Throwable) {

        // Kind 6 completes a future, other kinds resume a coroutine
        when (kind) {
            6 -> {
                (target as CompletableFuture<Any?>).completeExceptionally(e)
                return
            }
            else -> {
                val continuation = target as Continuation<Any?>

                continuation.resumeWith(
                    Result.failure(e)
                )
            }

        }

    }

    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
        // Kind 6 completes a future, other kinds resume a coroutine
        when (kind) {
            6 -> {
                (target as CompletableFuture<Any?>).complete(response)
                return
            }
            else -> {
                val continuation = target as Continuation<Any?>
                // A successful status gives the continuation the body. Otherwise it fails with a
                // HttpException built from the whole result, not just the body.
                if (response.isSuccessful) {
                    // The body can still be null, for example for a 204 response, and the
                    // continuation then resumes with null.
                    continuation.resumeWith(Result.success(response.body()))
                    return
                }
                continuation.resumeWith(
                    Result.failure(
                        HttpException(response)
                    )
                )
            }
        }
    }

    /**
     * Counts down for every finished task, whether it succeeded, failed or was cancelled, so a
     * waiter on the latch wakes regardless of outcome.
     */
    override fun onComplete(task: Task<Any?>) {
        (target as CountDownLatch).countDown()
    }

    /**
     * Ends the connection if the client is set; a null client makes this a no-op.
     */
    override fun onInstallReferrerServiceDisconnected() {
        (target as ReferrerTask).c?.endConnection()
    }

    /**
     * Only the OK response reads the referrer, and the other codes log or do nothing. The finally
     * block ends the connection in every case.
     */
    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        val task = target as ReferrerTask
        try {
            when (responseCode) {
                InstallReferrerClient.InstallReferrerResponse.OK -> {
                    AppLog.info("InstallReferrerResponse.OK")
                    // Reading the referrer can throw; that exception is caught below and logged,
                    // and the connection is still ended.
                    val response = task.c.installReferrer
                    ReferrerTask.a(task, response)
                    task.d()
                }

                InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                    AppLog.info("InstallReferrerResponse.SERVICE_UNAVAILABLE")
                }

                InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED -> {}
                InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                    AppLog.info("InstallReferrerResponse.FEATURE_NOT_SUPPORTED")
                }

                else -> {}
            }
        } catch (e: java.lang.Exception) {
            AppLog.error(e)
        } finally {
            task.c?.endConnection()
        }
    }



}
