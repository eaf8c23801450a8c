package com.example.planetenweg

import android.os.AsyncTask

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.MalformedURLException
import java.net.URL

//class to download additional internet-resources
class DownloadTrailData : AsyncTask<String, Int, String>() {
    var delegate: AsyncResponse? = null

    /**
     * Only params[0] is read. Returns the whole body with a newline after each line, or "error\n"
     * followed by a localized message, so callers tell the two apart by an "error" first line.
     */
    override fun doInBackground(vararg params: String?): String {
        var output = ""
        try {
            //open connection through input stream
            val resource = URL(params[0])
            val bufferedReader = BufferedReader(InputStreamReader(resource.openStream()))
            //download raw content line by line
            var line: String?
            try {
                while (bufferedReader.readLine().also { line = it } != null) {
                    output += (line + "\n")
                }
            } finally {
                //close connection, also when a read fails
                bufferedReader.close()
            }
            return output
            //in case of an error, return a fitting error message (internet/IO problem)
        } catch (e: MalformedURLException) {
            return "error\n" + App.resourses.getString(R.string.InternetResourceError)
        } catch (e: IOException) {
            return "error\n" + App.resourses.getString(R.string.IOError)
        }
    }

    override fun onPostExecute(result: String?) {
        delegate?.downloadFinished(result)
    }

}
