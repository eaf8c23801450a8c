package com.example.planetenweg

//interface to receive the result of a AsyncTask (function downloadFinished is called when download from internet is finished)
interface AsyncResponse {
    /**
     * Called by DownloadTrailData on the main thread with the downloaded text; the returned Int is
     * ignored there.
     */
    fun downloadFinished(output: String?): Int
}
