/*
 * Stand-in for CM's response schema, named only in the JAXBContext.
 */
package com.vmware.cis.cm.common.jaxb.response;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "response")
public class Response {
}
