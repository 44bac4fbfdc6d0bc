package com.evsario.photo;

public class AppHelper {
}
