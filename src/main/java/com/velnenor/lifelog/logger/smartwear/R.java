package com.velnenor.lifelog.logger.smartwear;

public final class R {
}
