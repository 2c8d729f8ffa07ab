/*
 * Chooses the domain the app will use and turns it into device info. fetchDomainRoute waits on the
 * completed latch. If no routes are stored, it fills domainRoutes with the built-in domains, then
 * passes the result of selectDomain to resolveDeviceInfo. selectDomain first retests the saved
 * last domain if it was tested within a day. Otherwise it races requests to up to 20 shuffled
 * stored routes. If async is true and all of them fail, it asks the backup domains for a fresh
 * list and recurses once with async false. Successful responses are persisted through saveRoutes
 * and may store and preload a splash URL.
 */
package app.route

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Looper
import android.text.format.DateUtils
import api.RouteInterceptor
import api.RouteService
import api.RouteUtil
import cache.CacheStrategy
import check.Checks
import com.bumptech.glide.b_2
import com.bumptech.glide.m_2
import com.google.gson.Gson
import concurrent.AsyncCall
import device.DeviceInfo
import handler.MainHandler
import json.ConverterBuilder
import logging.AppLog
import model.DomainRoute
import model.RouteList
import model.RouteResult
import okhttp3.OkHttpClient
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.MessageFormat
import java.util.Collections
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.math.min
import prod.apptest.com.AppTestApp
import prod.apptest.com.activity.X5_Activity
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import target.PreloadingTarget
import text.TextCheck
import toast.ToastUtil
import token.RouteListType

/**
 * Picks the fastest domain: first retests the last domain, then speed tests the stored
 * route list and, if all of them fail, fetches a new route list from the backup domains.
 */
class DomainRouteFetcher(activity: X5_Activity, val completed: CountDownLatch) : DeviceIdResolver() {

    /**
     * Shared by every instance: a cached thread pool and a handler bound to the main looper. The
     * methods of this class do not refer to either one.
     */
    companion object {
        @JvmField
        val executor: ExecutorService = Executors.newCachedThreadPool()
        @JvmField
        val mainHandler = MainHandler(Looper.getMainLooper())

        /**
         * Starts an image request for url with CacheStrategy.ALL and hands it to a
         * PreloadingTarget. Any exception is swallowed, including a failed null-context check, so
         * route selection carries on regardless of the splash image.
         */
        @JvmStatic
        fun preloadSplash(context: Context, url: String) {
            try {
                Checks.checkNotNull(
                    context,
                    "You cannot start a load on a not yet attached View or a Fragment where getActivity() returns null (which usually occurs when getActivity() is called before the Fragment is attached or after the Fragment is destroyed)."
                )
                val requestManager = b_2.a(context).e.b(context)
                val requestBuilder = m_2<Drawable>(requestManager.a, requestManager, Drawable::class.java, requestManager.b)
                    .D(url)
                    .g(CacheStrategy.ALL)
                    .h() as m_2<Drawable>
                requestBuilder.C(PreloadingTarget(requestBuilder.c0), requestBuilder)
                AppLog.debug("Splash preloaded to disk cache")
            } catch (e: Exception) {
                // Ignore
            }
        }

        /**
         * True when any route's domain equals lastDomain after both go through the same
         * normalizeDomain call and trim, with case ignored. For example, "A.com " matches "a.com"
         * if normalization leaves them otherwise alike. An empty remoteRoutes gives false.
         */
        @JvmStatic
        fun containsDomain(lastDomain: String, remoteRoutes: List<DomainRoute>): Boolean {
            val lastDomainClean = RouteUtil.normalizeDomain(lastDomain, true).trim()
            return remoteRoutes.any { routeItem ->
                val routeDomain = RouteUtil.normalizeDomain(routeItem.domain, true).trim()
                lastDomainClean.equals(routeDomain, ignoreCase = true)
            }
        }

        // "<response> <body>" for logging, "" without body, null if the body cannot be read
        @JvmStatic
        fun describeResponse(response: Response<*>): String? {
            // Only errorBody is read, so a successful response yields "". use closes the error
            // body after string() reads it. An IOException while reading maps to null.
            return try {
                response.errorBody()?.use {
                    "${response.raw().request.url} ${it.string()}"
                } ?: ""
            } catch (e: IOException) {
                null
            }
        }
    }

    /**
     * Read from the weak reference on every access. It yields null once the activity has been
     * collected, is finishing or is destroyed.
     */
    override val activity: Activity? get() {
        val act = activityRef.get()
        return if (act != null && !act.isFinishing && !act.isDestroyed) act else null
    }

    /**
     * A weak reference, so holding this fetcher does not stop the activity from being collected.
     */
    val activityRef = WeakReference(activity)
    /**
     * Comma-separated built-in domains. fetchDomainRoute splits them when no stored routes exist.
     */
    val backupDomains: String = AppTestApp.DEFAULT_DOMAINS
    /**
     * The routes that selectDomain tests. They are loaded from preferences at construction, and
     * are later replaced by fetchDomainRoute's seeds or by newer backup routes.
     */
    var domainRoutes: List<DomainRoute>? = null
    init {
        // A missing key defaults to "[]", which parses to an empty list. The !! throws if
        // preferences has not been set yet.
        val routes = AppTestApp.instance.preferences!!.getString(AppTestApp.ROUTE_LIST_KEY, "[]")
        domainRoutes = Gson().fromJson(routes, RouteListType().type) as List<DomainRoute>?
    }

    /**
     * Select fast domain.
     * Two steps：
     * 1. test last domain,
     * 2. test all domains, and then test backup domain
     *
     * @return Domain
     */
    fun selectDomain(async: Boolean): String? {
        // The empty default means no retest happens when no domain has been saved yet.
        val lastDomain = AppTestApp.instance.preferences!!.getString(AppTestApp.LAST_DOMAIN_KEY, "")
        // Compared with the splash URL so that a splash equal to the current domain is not stored.
        val currentDomain = AppTestApp.instance.currentDomain()
        // Holds lastDomain while its retest runs. Every failure path resets it to null, so the
        // full speed test follows.
        var result: String? = null

        //本地路由存在 && 上次测速时间小于24h
        if (TextCheck.isNotEmpty(lastDomain)) {
            val lastTestTime = AppTestApp.instance.preferences!!.getLong(AppTestApp.LAST_TEST_TIME_KEY, -1L)
            // The last domain is retested only if it was tested within the last 24 hours,
            // otherwise result stays null and the full speed test runs.
            if (lastTestTime != -1L && Date().time - lastTestTime < DateUtils.DAY_IN_MILLIS) {
                //测速通过则result为lastDomain，测速失败则为null
                result = lastDomain
                // The retest builds its own client with short timeouts (3 s connect, 5 s read and
                // write) instead of using RouteUtil.serviceFor. It runs synchronously on the
                // calling thread.
                run {
                    val converterBuilder = ConverterBuilder()
                    converterBuilder.mode = 1
                    val converter = converterBuilder.create()
                    val clientBuilder = OkHttpClient.Builder()
                        .addInterceptor(RouteInterceptor(0))
                        .connectTimeout(3L, TimeUnit.SECONDS)
                        .readTimeout(5L, TimeUnit.SECONDS)
                        .writeTimeout(5L, TimeUnit.SECONDS)
                    val apiBuilder = Retrofit.Builder()
                    // Retrofit requires a base URL that ends in "/", so one is appended to the
                    // normalized domain.
                    apiBuilder.baseUrl("${RouteUtil.normalizeDomain(lastDomain!!, true)}/")
                    apiBuilder.addConverterFactory(GsonConverterFactory.create(converter))
                    apiBuilder.client(clientBuilder.build())
                    val routeService = apiBuilder.build().create(RouteService::class.java)
                    AppLog.debug("Ready speed test last url: {}", lastDomain)
                    val call = routeService.fetchRoutes(AppTestApp.ROUTE_QUERY, AppTestApp.ROUTE_PARAMS)
                    try {
                        // execute blocks until a response arrives or a timeout fires. Network
                        // errors land in the catch below.
                        val response = call.execute()
                        val data = response.body()
                        if (response.isSuccessful && data != null) {
                            val routeList = data.routeList
                            // A successful response that carries no routes counts as a failed
                            // retest.
                            if (routeList?.routes != null) {
                                val routes = routeList.routes
                                // The fresh routes are persisted even if lastDomain then turns out
                                // to be missing from them.
                                AppTestApp.instance.saveRoutes(routes)
                                val splashUrl = routeList.splashUrl
                                if (TextCheck.isNotEmpty(splashUrl) && splashUrl != currentDomain) {
                                    AppTestApp.instance.preferences!!.edit().putString("SPLASH_URL", splashUrl).apply()
                                    preloadSplash(AppTestApp.instance.applicationContext, splashUrl!!)
                                    AppLog.debug("Splash url saved to local and image preload to disk cache")
                                }

                                //本次的远程数据中不存在上次的domain，则result为null
                                if (!containsDomain(lastDomain, routeList.routes)) {
                                    result = null
                                    val msg = MessageFormat.format("Last URL test failed: {0} already be removed from domainRoute", lastDomain)
                                    ToastUtil.show(msg)
                                }
                            } else {
                                // No routes
                                result = null
                            }
                        } else {
                            result = null
                            // If the error body cannot be read, describeResponse returns null and
                            // the message shows "null" in its place.
                            val msg = MessageFormat.format("Last URL test failed: {0}, response: {1}, will get new domainRoute", lastDomain, describeResponse(response))
                            AppLog.warn(msg)
                            ToastUtil.show(msg)
                        }
                    } catch (e: Exception) {
                        result = null
                        AppLog.error("Domain route failed: $lastDomain", e)
                        val msg = MessageFormat.format("Last URL test failed: {0}, error: {1}", lastDomain, e.localizedMessage)
                        AppLog.warn(msg)
                        ToastUtil.show(msg)
                    }
                }
            }
        }
        // A passing retest is saved with false and returned at once. Otherwise the saved domain is
        // cleared to "" before the full test.
        if (TextCheck.isNotEmpty(result)) {
            AppLog.debug("Fast domain: {}", result)
            AppTestApp.instance.saveDomain(result!!, false)
            return result
        } else {
            AppTestApp.instance.saveDomain("", false)
        }

        //上次线路不可用，清空缓存，重新测速线路
        if (domainRoutes == null || domainRoutes!!.size == 0) {
            ToastUtil.show("Domain route empty")
            return null
        }

        //测速，前20个线路
        //randomList, select top elements and request them
        var topSize = 20
        // Shuffles a copy, so domainRoutes keeps its order. Example: 35 stored routes give topSize
        // 20, and 8 give 8.
        val sourceList = ArrayList(domainRoutes!!)
        Collections.shuffle(sourceList)
        topSize = min(topSize, sourceList.size)
        val topList = sourceList.subList(0, topSize)
        //返回domainRoute响应的异步task
        val callList = ArrayList<AsyncCall<*>>(topList.size)
        //与callList下标一一对应的线路
        val testedRoutes = ArrayList<DomainRoute>(topList.size)
        // Excluded domains are skipped, so callList can be shorter than topList. testedRoutes is
        // filled in step with callList, so index i in both refers to the same route.
        for (route in topList) {
            val domain = RouteUtil.normalizeDomain(route.domain!!, true)
            if (AppTestApp.EXCLUDED_DOMAINS.contains(domain)) {
                continue
            }
            val service = RouteUtil.serviceFor(route.domain!!).create(RouteService::class.java)
            AppLog.debug("Ready speed test: {}", route.domain)
            val call = service.fetchRoutes(AppTestApp.ROUTE_QUERY, AppTestApp.ROUTE_PARAMS)
            val task = AsyncCall.submit(AsyncCall.EXECUTOR, RouteFetcher(this, call, route, 0))
            callList.add(task)
            testedRoutes.add(route)
        }
        // Set to 1 once any call yields a non-null result. Its only role is to stop the polling
        // loop.
        var fastIndex = 0
        var fastDomain: String? = null
        //保存失败的domain下标location，防止线程已经done状态重复，以及过滤done状态但是失败的再次processed
        val failedIndexes = HashSet<Int>(topList.size)
        //相当于阻塞任务，等待callList搞定
        while (callList.size > 0 && fastIndex == 0 && failedIndexes.size != callList.size) {
            for (index in 0 until callList.size) {
                val call = callList[index]
                // Indexes in failedIndexes are skipped, so a finished but failed call is never
                // counted twice.
                if (!failedIndexes.contains(index) && call.isDone()) { //不为失败的，且done，然后处理
                    try {
                        // get does not block here because isDone was checked first. An exception
                        // from the task marks the index as failed, and the scan moves on to the
                        // next index.
                        val result = call.get() as RouteResult<RouteList>?
                        if (result == null) {
                            AppLog.warn("Speed test failure: " + testedRoutes[index].domain)
                            failedIndexes.add(index)
                            // The break restarts the scan from index 0 on the next outer pass.
                            break  //跳出当前for循环，执行外部循环
                        }
                        // Any non-null result wins, even one whose routeList is null. In that case
                        // only the saving of routes and the splash handling are skipped.
                        fastIndex = 1
                        val routeList = result.routeList
                        if (routeList != null) { //处理赋值
                            val freshRoutes = routeList.routes
                            AppTestApp.instance.saveRoutes(freshRoutes)
                            val splashUrl = routeList.splashUrl
                            if (TextCheck.isNotEmpty(splashUrl) && splashUrl != AppTestApp.instance.currentDomain()) {
                                AppTestApp.instance.preferences!!.edit().putString("SPLASH_URL", splashUrl).apply()
                                preloadSplash(AppTestApp.instance.applicationContext, splashUrl!!)
                                AppLog.debug("Splash url saved to local and image preload to disk cache")
                            }
                        }
                        // The winner is whichever route's call is first found done with a non-null
                        // result in index order. The contents of its response play no part in the
                        // choice.
                        fastDomain = RouteUtil.normalizeDomain(testedRoutes[index].domain!!, true)
                        AppLog.debug("Save new domain route")
                        break // 跳出inner for循环，执行外部循环
                    } catch (e: Exception) {
                        AppLog.error("Speed test failure: " + testedRoutes[index].domain, e)
                        failedIndexes.add(index)
                    }
                }
            }
        }
        //取消异步task，未结束的
        for (call in callList) {
            // Cancels every call, including finished ones, so slower tests still running are
            // stopped.
            call.cancel(true)
        }
        AppLog.debug("Speed test finished")

        //如果fastDomain已经有值，则无需处理，直接返回即可。
        return if (TextCheck.isEmpty(fastDomain)) {
            /**
             * local routes fail, get from backup domain
             */
            if (!async) {
                // Not retry
                fastDomain = null
            } else {
                run {
                    val backupDomainRoutes: MutableList<DomainRoute>
                    // The pattern takes a comma along with the whitespace around it and any
                    // repeated commas. For example, "a.com , b.com,,c.com" gives three entries,
                    // and trim removes whitespace at the ends.
                    val domains = Pattern.compile("\\s*,[,\\s]*").split(AppTestApp.BACKUP_DOMAINS)
                    backupDomainRoutes = ArrayList<DomainRoute>(domains.size)
                    for (domain in domains) {
                        backupDomainRoutes.add(DomainRoute(0).apply {
                            this.domain = domain.trim()
                        })
                    }
                    val backupCallList = ArrayList<AsyncCall<*>>(backupDomainRoutes.size)
                    for (backupRoute in backupDomainRoutes) {

                        val service = RouteUtil.serviceFor(backupRoute.domain!!).create(RouteService::class.java)
                        AppLog.debug("Ready fetch domain route from backup domain: {}", backupRoute.domain)
                        val call = service.fetchRoutes(AppTestApp.ROUTE_QUERY, AppTestApp.ROUTE_PARAMS)
                        val task = AsyncCall.submit(AsyncCall.EXECUTOR, RouteFetcher(this, call, backupRoute, 1))
                        backupCallList.add(task)
                    }
                    var newRoutes: List<DomainRoute>? = null
                    val isNewData: Boolean
                    val processedIndex = HashSet<Int>(backupDomainRoutes.size)
                    var isBreak = false
                    // Polls until one backup returns a non-empty list (isBreak) or every backup
                    // has been processed. The first non-empty answer becomes the new route list;
                    // it is not treated as the chosen domain.
                    while (!isBreak && processedIndex.size != backupDomainRoutes.size) {
                        for (index in 0 until backupCallList.size) {
                            val call = backupCallList[index]
                            if (!processedIndex.contains(index) && call.isDone()) {
                                try {
                                    val result = call.get() as RouteResult<RouteList>?
                                    val domain = backupDomainRoutes[index].domain
                                    if (result == null) {
                                        AppLog.warn("Speed test failure: " + domain)
                                        processedIndex.add(index)
                                        break // 跳出inner for循环，执行外部循环
                                    }
                                    val routeList = result.routeList
                                    // A result with null or empty routes counts as processed, and
                                    // the scan continues.
                                    if (routeList != null && !routeList.routes.isEmpty()) {
                                        isBreak = true
                                        newRoutes = routeList.routes
                                        AppLog.debug("Get new domain route from backup domain: {}", domain)
                                        break
                                    }
                                    AppLog.debug("Get new domain route from backup domain is empty: {}", domain)
                                    processedIndex.add(index)
                                    break // 跳出inner for循环，执行外部循环
                                } catch (e: Exception) {
                                    AppLog.error("Speed test failure: " + backupDomainRoutes[index].domain, e)
                                    processedIndex.add(index)
                                }
                            }
                        }
                    }
                    for (call in backupCallList) {
                        call.cancel(true)
                    }
                    AppLog.debug("backup domain get domain route done")
                    if (newRoutes == null || newRoutes.isEmpty()) {
                        ToastUtil.show("backup domain get domain route is empty")
                    }
                    if (newRoutes == null || newRoutes.isEmpty()) {
                        isNewData = false
                    } else {
                        //处理新、旧路由数据并对比
                        val oldDomains = HashSet<String>(domainRoutes!!.size)
                        for (oldRoute in domainRoutes!!) {
                            oldDomains.add(RouteUtil.normalizeDomain(oldRoute.domain!!, true))
                        }
                        val newDomains = HashSet<String>(newRoutes.size)
                        for (route in newRoutes) {
                            newDomains.add(RouteUtil.normalizeDomain(route.domain!!, true))
                        }
                        isNewData = !oldDomains.containsAll(newDomains) //旧路由已包含全部新路由，则为false
                    }
                    //使用新的路由线路数据，进行一次递归调用selectDomain()
                    if (isNewData) {
                        // The recursive call passes async false, so it speed tests the new list
                        // but never fetches from backups again. At most one extra round happens.
                        domainRoutes = newRoutes
                        AppTestApp.instance.saveRoutes(newRoutes!!) //更新领域路由持久化
                        return selectDomain(false)//递归调用一次，不再获取兜底
                    }
                }
                // Reached when the backups returned nothing new, so the result is null.
                fastDomain = null
            }
            fastDomain
        }  else {
            AppLog.debug("Fast domain: {}", fastDomain)
            // A domain won in the speed test is saved with true, while the retest path passes
            // false.
            AppTestApp.instance.saveDomain(fastDomain!!, true)
            fastDomain
        }
    }

    @Throws(InterruptedException::class)
    fun fetchDomainRoute(): DeviceInfo {
        // Blocks until the latch reaches zero. Throws InterruptedException if interrupted while
        // waiting.
        completed.await()
        AppLog.debug("Fetch domain route")
        // Missing or empty stored routes are replaced by the built-in domains and persisted, so
        // selectDomain always has something to test.
        if (domainRoutes == null || domainRoutes?.isEmpty() == true) {//恢复初始状态，加载内置域名
            val domains = Pattern.compile("\\s*,[,\\s]*").split(backupDomains)
            val routes = ArrayList<DomainRoute>(domains.size)
            for (backupDomain in domains) {
                routes.add(DomainRoute(0).apply {
                    domain = backupDomain.trim()
                })
            }
            domainRoutes = routes
            AppTestApp.instance.saveRoutes(routes)
        }
        // async true allows the backup-domain fallback. A null result still goes to
        // resolveDeviceInfo.
        return resolveDeviceInfo(selectDomain(true))
    }

}
