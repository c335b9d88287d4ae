/*
 * Each sample-rate constant pairs a numeric sampleRate with a charToSend character; RATE_BATTV
 * shares the value 10 with RATE_10.
 */
package com.synoto.synoto.util;

public enum BTSampleRate {
    RATE_1(1, 'O'),
    RATE_10(10, 'T'),
    RATE_100(100, 'H'),
    RATE_200(200, 'W'),
    RATE_500(500, 'F'),
    RATE_1000(1000, 'K'),
    RATE_BATTV(10, 'B');

    public final int sampleRate;
    public final char charToSend;

    BTSampleRate(int sampleRate, char charToSend) {
        this.sampleRate = sampleRate;
        this.charToSend = charToSend;
    }
}
