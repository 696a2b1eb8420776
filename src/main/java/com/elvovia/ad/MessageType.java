/*
 * Numbers the message kinds a page sends in the _ field; fromValue searches the values linearly
 * and throws LookupException for an unknown number.
 */
package com.elvovia.ad;

enum MessageType
{
  ENV_REQUEST(1),  LOG(2),  AD_REQUEST(3),  BEACON(4),  ERROR(5),  PING_GIF(6),  SDK_SPECIFIED(7),  RELEASE_AD(8);
  
  final int value;
  
  private MessageType(int value)
  {
    this.value = value;
  }
  
  static MessageType fromValue(int value)
    throws Ad.LookupException
  {
    for (MessageType messageType : values())
    {
      if (messageType.value == value) {
        return messageType;
      }
    }
    throw new Ad.LookupException(MessageType.class, value);
  }
}
