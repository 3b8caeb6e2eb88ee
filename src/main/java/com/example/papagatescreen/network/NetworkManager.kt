/*
 * Holds the process-wide ApiService. Assigning baseUrl rebuilds the service, so later calls go to
 * the new server, while a reference fetched earlier keeps pointing at the old one.
 */
package com.example.papagatescreen.network

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 网络管理器：提供访问闸机服务器的接口实例
 */
object NetworkManager {
    // 服务器地址，默认指向本机；测试可改为自己的模拟服务器
    var baseUrl = "http://127.0.0.1:8080/"
        set(value) {
            field = value
            // Runs only on assignment after construction; the initial value below is built
            // directly.
            apiService = createApiService(value)
        }

    /**
     * Declared after baseUrl so its initializer reads an already-initialized URL.
     */
    var apiService: ApiService = createApiService(baseUrl)
        private set

    /**
     * Retrofit rejects a base URL that does not end in "/", so any value assigned to baseUrl must
     * keep the trailing slash.
     */
    private fun createApiService(url: String): ApiService = Retrofit.Builder()
        .baseUrl(url)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)
}
