package com.lanmevia.example

import android.app.Dialog
import com.lanmevia.sdk.GameHost
import com.lanmevia.sdk.Lanmevia_UnityCallback
import com.lanmevia.sdk.Lanmevia_UnityPlugin
import com.lanmevia.sdk.business.ExternalLinkHandler
import com.lanmevia.sdk.business.float_.FloatBindDialog
import com.lanmevia.sdk.business.float_.FloatDeleteAccountDialog
import com.lanmevia.sdk.business.float_.FloatEmailDialog
import com.lanmevia.sdk.business.float_.FloatFaqDialog
import com.lanmevia.sdk.business.login1.BindType
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The example host: plays Unity's part for the SDK under Robolectric. It creates the game's
 * activity, then runs the script named by -Dscript, one line at a time:
 * - `METHOD ARG ...`: calls Lanmevia_UnityPlugin.METHOD; `cb` stands for a Lanmevia_UnityCallback
 *   that prints `METHOD: ret, msg, data`, `null` for null; quote an argument with spaces in '...'.
 * - `tap ID`, `type ID TEXT`: the user's part, on the view with that id name on the top window.
 * - `wait SECONDS`: lets time pass.
 * - `set KEY VALUE`: a setting of the game (manifest meta-data) for this run, given before the rest.
 * - `config KEY VALUE`: a value of the backend's online config, given before the rest.
 * - `browse FIELD=VALUE ...`: the browser submits the page the SDK opened with these fields.
 * - `install PACKAGE/CLASS`, `answer FIELD=VALUE ...`: the player has that other app (e.g. the
 *   Facebook app's login); the app the game started last for a result answers with these extras
 *   (none: the player backed out).
 * - `float bind TYPE ...`, `float email ADDRESS`, `float faq URL`, `float delete`, `float link URL`:
 *   the SDK's own dialogs and links for the game's Kotlin/Java code, which the plugin does not reach.
 * It prints each callback, each UnitySendMessage, each toast and each other app's screen opened.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val script = File(System.getProperty("script") ?: error("give the script with -Dscript=FILE"))
        val lines = script.readLines().map { it.trim() }
        lines.filter { it.startsWith("config ") }.map { split(it) }.forEach { GameHost.backend.setConfig(it[1], it[2]) }
        GameHost.start(lines.filter { it.startsWith("set ") }.map { split(it) }.associate { it[1] to it[2] })
        GameHost.newOutput().forEach(::println)
        for (line in lines) {
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("set ") || line.startsWith("config ")) continue
            println("> $line")
            val words = split(line)
            runCatching {
                when (words[0]) {
                    "tap" -> GameHost.tap(words[1])
                    "type" -> GameHost.type(words[1], words.drop(2).joinToString(" "))
                    "wait" -> GameHost.wait(words[1].toDouble())
                    "browse" -> GameHost.browse(fields(words.drop(1)))
                    "install" -> GameHost.install(words[1])
                    "answer" -> GameHost.answer(fields(words.drop(1)))
                    "float" -> float(words.drop(1))
                    else -> call(words[0], words.drop(1))
                }
                GameHost.settle()
            }.onFailure { println("error: $it") }
            GameHost.newOutput().forEach(::println)
        }
    }

    private fun call(name: String, args: List<String>) {
        val method = Lanmevia_UnityPlugin::class.java.methods
            .firstOrNull { it.name == name && it.parameterCount == args.size }
            ?: error("Lanmevia_UnityPlugin has no $name with ${args.size} arguments")
        val values = method.parameterTypes.zip(args).map { (type, arg) ->
            when {
                arg == "null" -> null
                type == Int::class.javaPrimitiveType -> arg.toInt()
                type == Lanmevia_UnityCallback::class.java -> object : Lanmevia_UnityCallback {
                    override fun onFinish(ret: Int, msg: String, data: String) = println("$name: $ret, $msg, $data")
                }
                else -> arg
            }
        }
        val result = method.invoke(Lanmevia_UnityPlugin, *values.toTypedArray())
        if (method.returnType != Void.TYPE) println("$name -> $result")
    }

    private fun float(args: List<String>) {
        when (args[0]) {
            "bind" -> FloatBindDialog().showBindDialog(args.drop(1).map { BindType.valueOf(it) })
            "email" -> FloatEmailDialog().showEmailDialog(args[1])
            "faq" -> FloatFaqDialog().showFaqDialog(args[1])
            // The game's own float window, which the deletion closes with the dialog.
            "delete" -> FloatDeleteAccountDialog().showDeleteAccountDialog(Dialog(GameHost.activities.last()).apply { show() }) {
                println("float delete: done")
            }
            "link" -> ExternalLinkHandler.openExternalUrl(false, args[1])
            else -> error("no float ${args[0]}")
        }
    }

    private fun fields(words: List<String>): Map<String, String> =
        words.associate { it.substringBefore('=') to it.substringAfter('=') }

    /** Words split on spaces; '...' keeps one word with its spaces. */
    private fun split(line: String): List<String> =
        Regex("'([^']*)'|(\\S+)").findAll(line).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }.toList()
}
