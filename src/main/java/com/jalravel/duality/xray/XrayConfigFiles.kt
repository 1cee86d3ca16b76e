package com.jalravel.duality.xray

import java.io.File

/** The Xray config file inside the service's private xray directory. */
fun File.resolveXrayConfig(): File = resolve("config.json")

/** Replaces the config file's content with the given JSON text. */
fun File.writeXrayConfig(content: String) = writeText(content)
