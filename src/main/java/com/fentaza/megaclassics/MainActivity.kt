package com.fentaza.megaclassics

var autoplay = true;
/**
 * MyService shows only entry 0, reading index 1 as the title and index 2 as the text.
 */
var lastPlayed = mutableListOf<MutableList<String>>()
var lastPlayedZonderTijd = mutableListOf<MutableList<String>>()
val url = "https://stream.radio.example:9051/stream"
val appID="com.fentaza.megaclassics"
