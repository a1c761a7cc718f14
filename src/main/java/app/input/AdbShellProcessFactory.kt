/*
 * Builds an unstarted adb shell process for one serial, merging stderr into stdout.
 */
package app.input

import ge.devtool.app.util.ProcessRunner

fun newShellProcess(adbPath: String, serial: String): ProcessBuilder =
    ProcessBuilder(ProcessRunner.resolveCommand(adbPath), "-s", serial, "shell")
        .redirectErrorStream(true)
        .let(ProcessRunner::configure)
