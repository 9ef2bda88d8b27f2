/*
 * Holds app-wide constants: the web page root and the file-picker request code.
 */
package com.velleria.yinchaoclient

class Environment {

    companion object {

        const val baseURL : String = "https://www.app.example/home"

        const val INPUT_IMAGE_REQUEST_CODE : Int = 10086 //文件选择
    }
}
