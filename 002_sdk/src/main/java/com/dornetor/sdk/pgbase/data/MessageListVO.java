package com.dornetor.sdk.pgbase.data;

/**
 * Only named as a type (OnTaskCompleted); holds nothing.
 */
public class MessageListVO {
}
