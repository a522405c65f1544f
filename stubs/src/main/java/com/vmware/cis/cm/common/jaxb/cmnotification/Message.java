/*
 * Stand-in for CM's notification schema: one message of a notification.
 */
package com.vmware.cis.cm.common.jaxb.cmnotification;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
public class Message {
   // an id this enum does not hold is left null
   @XmlAttribute
   private MessageId id;

   @XmlValue
   private String value;

   public MessageId getId() {
      return id;
   }

   public String getValue() {
      return value;
   }
}
