package com.evsario.photo;

public class MediaUtils {
}
