// Stand-in for the platform's schema-registry deserializer (not served by any registry): reads a
// ResourceEvent written in Avro single-object encoding.
package com.allelor.api_platform.avro;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Deserializer;

public class ResourceEventDeserializer implements Deserializer<ResourceEvent> {

  @Override
  public ResourceEvent deserialize(String topic, byte[] data) {
    try {
      return data == null ? null : ResourceEvent.fromByteBuffer(ByteBuffer.wrap(data));
    } catch (IOException e) {
      throw new SerializationException("Cannot read ResourceEvent from topic " + topic, e);
    }
  }
}
