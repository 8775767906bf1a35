// Stand-in for Answer (live SDK data): the project only passes it along; the stand-in server fills nothing in.
package com.bokecc.sdk.mobile.live.pojo;

public class Answer {
}
