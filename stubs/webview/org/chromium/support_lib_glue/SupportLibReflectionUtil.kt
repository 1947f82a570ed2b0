// Stand-in for the WebView package's support-library glue, which a device's WebView brings and
// Robolectric lacks (tests only): it reports WEB_MESSAGE_LISTENER to androidx.webkit, keeps each
// WebView's message listeners, and plays the page's side of the channel.
package org.chromium.support_lib_glue

import android.net.Uri
import android.webkit.WebView
import java.lang.reflect.InvocationHandler
import java.util.WeakHashMap
import java.util.concurrent.Callable
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil

object SupportLibReflectionUtil {
    private class Ouvinte(val origens: List<String>, val handler: InvocationHandler)

    private val ouvintes = WeakHashMap<WebView, MutableMap<String, Ouvinte>>()

    /** Answers a boundary interface's calls by method name; Object's own methods as usual. */
    private fun handler(f: (String, Array<out Any?>) -> Any?): InvocationHandler = InvocationHandler { eu, m, args ->
        when (m.name) {
            "hashCode" -> System.identityHashCode(eu)
            "equals" -> eu === args?.get(0)
            "toString" -> "glue:" + m.declaringClass.simpleName
            else -> f(m.name, args ?: emptyArray())
        }
    }

    @JvmStatic
    fun createWebViewProviderFactory(): InvocationHandler = handler { nome, args ->
        when (nome) {
            "getSupportedFeatures" -> arrayOf("WEB_MESSAGE_LISTENER")
            "createWebView" -> provedor(args[0] as WebView)
            else -> null
        }
    }

    private fun provedor(web: WebView): InvocationHandler = handler { nome, args ->
        val daPagina = ouvintes.getOrPut(web) { mutableMapOf() }
        @Suppress("UNCHECKED_CAST")
        when (nome) {
            "addWebMessageListener" -> daPagina[args[0] as String] = Ouvinte((args[1] as Array<String>).toList(), args[2] as InvocationHandler)
            "removeWebMessageListener" -> daPagina.remove(args[0] as String)
        }
        null
    }

    /**
     * The page at [origem] posts [dados] on every channel of [web] whose allowed origins match, from
     * the main frame or a subframe. The list gets each reply that the app posts back on it.
     */
    fun postar(web: WebView, origem: String, dados: String, principal: Boolean = true): MutableList<String> {
        val respostas = mutableListOf<String>()
        val mensagem = handler { nome, _ ->
            when (nome) {
                "getData" -> dados
                "getPorts" -> emptyArray<InvocationHandler>()
                "getSupportedFeatures" -> emptyArray<String>()
                else -> null
            }
        }
        var par: Any? = null
        val volta = handler { nome, args ->
            when (nome) {
                "postMessage" -> respostas.add(args[0] as String)
                "getOrCreatePeer" -> par ?: (args[0] as Callable<*>).call().also { par = it }
                else -> null
            }
        }
        for (o in ouvintes[web]?.values.orEmpty()) {
            if (o.origens.none { it == "*" || it == origem }) continue
            BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface::class.java, o.handler)!!
                .onPostMessage(web, mensagem, Uri.parse(origem), principal, volta)
        }
        return respostas
    }
}
