/*
 * Stand-in for CM's notification schema: the message ids.
 */
package com.vmware.cis.cm.common.jaxb.cmnotification;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum MessageId {
   SERVICESPECCHANGED
}
