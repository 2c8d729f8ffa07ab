package json

typealias JsonConverter = com.google.gson.Gson
