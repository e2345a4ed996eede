/*
 * Plugs into Gson as a factory that takes over only the five numeric types, reading them through
 * its own lenient parser while writing passes straight to Gson's default adapter.
 */
package com.fenvovel.mryq.network

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * 数字字段宽松解析：后端有时把数字写成字符串（"12"、"12.0"、""），或用 true/false 表示 1/0。
 * Int / Long / Short / Double / Float（含装箱类型）都按以下规则读取：
 * - number 或 numeric string 都接受，带小数的值读入整数字段时截断；
 * - 空串、null 和无法解析的字符串读为 null（原始类型字段保持默认值 0）；
 * - boolean 读为 1 / 0。
 * Writing is unchanged.
 */
class LenientNumberTypeAdapterFactory : TypeAdapterFactory {

    override fun <T : Any?> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        // Integer converters try the exact text first so long values keep full precision, then
        // truncate the Double, e.g. "12.7" gives 12.
        val converter: ((Double, String) -> Number)? = when (type.rawType) {
            Int::class.javaPrimitiveType, Int::class.javaObjectType ->
                { d, s -> s.toIntOrNull() ?: d.toInt() }
            Long::class.javaPrimitiveType, Long::class.javaObjectType ->
                { d, s -> s.toLongOrNull() ?: d.toLong() }
            Short::class.javaPrimitiveType, Short::class.javaObjectType ->
                { d, s -> s.toShortOrNull() ?: d.toInt().toShort() }
            Double::class.javaPrimitiveType, Double::class.javaObjectType ->
                { d, _ -> d }
            Float::class.javaPrimitiveType, Float::class.javaObjectType ->
                { d, _ -> d.toFloat() }
            else -> null
        }
        // Null tells Gson to try other factories for this type.
        if (converter == null) return null
        // The delegate is the adapter Gson would use without this factory, so writing through it
        // cannot loop back here.
        val delegate = gson.getDelegateAdapter(this, type)

        @Suppress("UNCHECKED_CAST")
        return object : TypeAdapter<T>() {
            override fun write(out: JsonWriter, value: T?) {
                delegate.write(out, value)
            }

            override fun read(reader: JsonReader): T? {
                val raw: String = when (reader.peek()) {
                    JsonToken.NULL -> {
                        reader.nextNull()
                        return null
                    }
                    // Booleans become "1" or "0" and then follow the string path.
                    JsonToken.BOOLEAN -> if (reader.nextBoolean()) "1" else "0"
                    // nextString returns number tokens as literal text, so 12 and "12" parse the
                    // same way.
                    JsonToken.NUMBER, JsonToken.STRING -> reader.nextString()
                    else -> throw JsonSyntaxException("Expected a number but was ${reader.peek()} at ${reader.path}")
                }
                val text = raw.trim()
                if (text.isEmpty()) return null
                // Exponent forms pass here too: "1e10" fails toIntOrNull and the Int converter
                // saturates the Double to 2147483647.
                val asDouble = text.toDoubleOrNull() ?: return null
                return converter(asDouble, text) as T
            }
        }
    }
}
