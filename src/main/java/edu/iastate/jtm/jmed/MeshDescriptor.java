/*
 * Wraps one MeSH heading element: its descriptor text, whether it is a major topic, and its
 * qualifier elements. toString returns either the plain name or an HTML link, chosen by a static
 * flag shared by all instances.
 */
package edu.iastate.jtm.jmed;

import java.util.List;

import org.dom4j.Element;

public class MeshDescriptor {

	private String name;
	private boolean majorTopic;
	private List qualifiers;

	private static boolean htmlMode;


	public static void setHtmlMode(boolean mode) {
		htmlMode = mode;
	}


	public MeshDescriptor(Element mesh) {
		Element d = mesh.element("DescriptorName");
		name = d.getText();
		// Major only when the attribute is exactly "Y"; the attribute must be present, since
		// equals is called on its value.
		majorTopic = d.attributeValue("MajorTopicYN").equals("Y");
		// Keeps the QualifierName Element nodes themselves, not their text.
		qualifiers = mesh.elements("QualifierName");
	}


	public String getName() {
		return name;
	}


	public String getHtml() {
		if (majorTopic) {
			return "<html><body><b><a href=''>" + name + "</a></b></body></html>";
		} else {
			return "<html><body><a href=''>" + name + "</a></body></html>";
		}
	}


	public String toString() {
		if (htmlMode) {
			return getHtml();
		} else {
			return name;
		}
	}


	public boolean isMajorTopic() {
		return majorTopic;
	}


	public List getQualifiers() {
		return qualifiers;
	}
}
