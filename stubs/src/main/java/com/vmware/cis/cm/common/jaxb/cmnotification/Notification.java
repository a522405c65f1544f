/*
 * Stand-in for CM's notification schema: the root element that CM posts,
 * <notification schemaVersion="1.0"><message id="...">text</message></notification>
 */
package com.vmware.cis.cm.common.jaxb.cmnotification;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "notification")
@XmlAccessorType(XmlAccessType.FIELD)
public class Notification {
   @XmlAttribute
   private String schemaVersion;

   private List<Message> message = new ArrayList<Message>();

   public String getSchemaVersion() {
      return schemaVersion;
   }

   public List<Message> getMessage() {
      return message;
   }
}
