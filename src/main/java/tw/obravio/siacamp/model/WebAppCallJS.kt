/*
 * Runs JavaScript in the given WebView through javascript: URLs. The guarded calls first check
 * with typeof that a function is defined. If appCallBack is undefined, the back-press call falls
 * back to AndroidJSInterface.closeApp().
 */
package tw.obravio.siacamp.model

import android.webkit.WebView

class WebAppCallJS(val webView: WebView) {

    fun slideCampMenu(){
        webView.loadUrl("javascript:slideCampMenu();")
    }

    fun syncCallback(sync_js_callback_function:String, sync_js_callback:String){
        if(sync_js_callback_function.length > 0 && sync_js_callback.length > 0) {
            webView.loadUrl("javascript:if( typeof ${sync_js_callback_function} !=  \"undefined\" ){${sync_js_callback};}")
        }
    }

    fun appCallBackPressed(){
        webView.loadUrl("javascript:if( typeof appCallBack != \"undefined\" ){appCallBack(\"seniorcamp\");} else {AndroidJSInterface.closeApp();}")
    }


}
