package com.quaroren.common;

public final class Constants {


}
