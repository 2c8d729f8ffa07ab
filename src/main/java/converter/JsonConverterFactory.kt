package converter

import json.JsonConverter
import retrofit2.converter.gson.GsonConverterFactory

fun JsonConverterFactory(converter: JsonConverter): GsonConverterFactory = GsonConverterFactory.create(converter)
