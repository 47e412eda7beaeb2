package edu.iastate.jtm.assistant;

import edu.iastate.jtm.jmed.MedCitation;

import org.dom4j.Element;

/**
 * Used for panels to show citation info.
 *
 */
public interface CitationListener {
	
	/**
	 * Used for classes to show citation to user.
	 */
	public void updateCitation(MedCitation cit, Element full);

}
