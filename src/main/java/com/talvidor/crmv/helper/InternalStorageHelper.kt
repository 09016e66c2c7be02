/*
 * Persists one JSON document per module id as a text file named by the id, inside a moduleFile
 * folder under the app's internal files directory. The public save, read and delete calls build
 * that folder path from the Context and hand it to private file helpers. Those helpers catch
 * IOException, so a failed save is silent and a failed read returns null.
 */
package com.talvidor.crmv.helper

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import org.json.JSONObject

object InternalStorageHelper {
    private val moduleFile = "moduleFile"

    fun saveModuleFile(context: Context, moduleId: String, data: JSONObject) {
        saveFile("${context.filesDir.path}/$moduleFile",
                moduleId,
                data.toString())
    }

    fun readModuleFile(context: Context, moduleId: String): JSONObject? {
        // A missing file gives null, but a file whose text is not valid JSON gives an empty
        // JSONObject instead.
        val content = readFile("${context.filesDir.path}/$moduleFile", moduleId)
        if (content != null) {
            return content.toJSONObject()
        }
        return null
    }

    fun deleteModuleFile(context: Context, moduleId: String) {
        deleteFile("${context.filesDir.path}/$moduleFile", moduleId)
    }

    /**
     * 保存或新建文件
     */
    private fun saveFile(filePath: String, name: String, data: String) {
        val dir = File(filePath)
        // mkdir creates only the last folder level, which is enough here because filesDir is the
        // parent.
        if (!dir.exists()) {
            dir.mkdir()
        }

        val file = File(filePath, name)
        try {
            // FileOutputStream opens in overwrite mode, so saving the same module id again
            // replaces the old contents rather than appending to them.
            FileOutputStream(file).use { out ->
                out.write(data.toByteArray())
                out.flush()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * 读取文件
     */
    private fun readFile(filePath: String, name: String): String? {
        val file = File(filePath, name)
        if (!file.exists()) {
            return null
        }
        try {
            FileInputStream(file).use { fin ->
            val arrayOutputStream = ByteArrayOutputStream()
            var len: Int

            // 循环读取Bytes，如果读取为-1了，说明文件读取完成
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            len = fin.read(buffer)
            while (len != -1) {
                arrayOutputStream.write(buffer, 0, len)
                len = fin.read(buffer)
            }

            val results = arrayOutputStream.toByteArray()
            // Kotlin's String(ByteArray) decodes as UTF-8, matching the UTF-8 bytes that
            // toByteArray writes in saveFile.
            val content = String(results)
            fin.close()
            return content
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * 删除文件
     */
    private fun deleteFile(filePath: String, name: String) {
        val file = File(filePath, name)
        if (file.exists()) {
            file.delete()
        }
    }

    /**
     * 递归删除文件或目录
     */
    private fun deleteRecursively(filePath: String) {
        val file = File(filePath)
        if (file.exists()) {
            file.deleteRecursively()
        }
    }
}
