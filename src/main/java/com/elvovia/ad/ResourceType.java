/*
 * Numbers the two local-file kinds in the __ field of SDK_SPECIFIED messages; fromValue throws
 * LookupException when no value matches.
 */
package com.elvovia.ad;

enum ResourceType
{
  STREAM_SHARED_RESOURCE(1),  STREAM_NON_SHARED_RESOURCE(2);
  
  final int value;
  
  private ResourceType(int value)
  {
    this.value = value;
  }
  
  static ResourceType fromValue(int value)
    throws Ad.LookupException
  {
    for (ResourceType resourceType : values())
    {
      if (resourceType.value == value) {
        return resourceType;
      }
    }
    throw new Ad.LookupException(ResourceType.class, value);
  }
}
