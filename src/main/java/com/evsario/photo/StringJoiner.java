package com.evsario.photo;

public class StringJoiner {
}
