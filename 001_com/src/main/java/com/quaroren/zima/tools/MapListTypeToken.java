package com.quaroren.zima.tools;

import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

/**
 * Convert a JSON string to list of map
 * gson.fromJson(jsonString, new MapListTypeToken().getType())
 */
class MapListTypeToken extends TypeToken<List<Map<String, Object>>> {}
