package com.quaroren.zima.tools;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Convert a JSON string to list of objects
 * gson.fromJson(jsonString, new ObjectListTypeToken().getType())
 */
class ObjectListTypeToken extends TypeToken<List<Object>> {}
