/*
 * Hands out Swing icons built from image files on the class path, using one class loader captured
 * when the class is initialized. Each named getter takes a flag that picks a file ending in 24 or
 * one ending in 16 under a toolbarButtonGraphics folder. It builds the ImageIcon on the first
 * request for that size and keeps it in a static field, so later calls for the same icon and size
 * return that same object. The general getIcon path builds a new icon on every call and caches
 * nothing.
 */
package edu.iastate.jtm.gui;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class IconLib
{
	/**
	 * Each icon has a pair of static fields, one per size. Both start null, and only the matching
	 * getter fills a field, so an icon that is never requested is never loaded.
	 */
	private static Icon beanAddLarge;
	private static Icon beanAddSmall;
	private static Icon aboutLarge;
	private static Icon aboutSmall;
	private static Icon contextualHelpLarge;
	private static Icon contextualHelpSmall;
	private static Icon copyLarge;
	private static Icon copySmall;
	private static Icon cutLarge;
	private static Icon cutSmall;
	private static Icon deleteLarge;
	private static Icon deleteSmall;
	private static Icon editLarge;
	private static Icon editSmall;
	private static Icon findLarge;
	private static Icon findSmall;
	private static Icon findAgainLarge;
	private static Icon findAgainSmall;
	private static Icon historyLarge;
	private static Icon historySmall;
	private static Icon newLarge;
	private static Icon newSmall;
	private static Icon openLarge;
	private static Icon openSmall;
	private static Icon propertiesLarge;
	private static Icon propertiesSmall;
	private static Icon refreshLarge;
	private static Icon refreshSmall;
	private static Icon replaceLarge;
	private static Icon replaceSmall;
	private static Icon saveLarge;
	private static Icon saveSmall;
	private static Icon saveAsLarge;
	private static Icon saveAsSmall;
	private static Icon searchLarge;
	private static Icon searchSmall;
	private static Icon stopLarge;
	private static Icon stopSmall;
	private static Icon playLarge;
	private static Icon playSmall;
	private static Icon backPlayLarge;
	private static Icon backPlaySmall;
	private static Icon rewindLarge;
	private static Icon rewindSmall;
	private static Icon fastForwardLarge;
	private static Icon fastForwardSmall;
	private static Icon stepForwardLarge;
	private static Icon stepForwardSmall;
	private static Icon stepBackLarge;
	private static Icon stepBackSmall;
	private static Icon backLarge;
	private static Icon backSmall;
	private static Icon forwardLarge;
	private static Icon forwardSmall;
	private static Icon upLarge;
	private static Icon upSmall;
	private static Icon downLarge;
	private static Icon downSmall;
	private static Icon homeLarge;
	private static Icon homeSmall;
	/**
	 * The single loader used for every lookup. ClassLoader.getResource resolves names from the
	 * class path root, which is why the paths here have no leading slash.
	 */
	private static ClassLoader cl;
	static {
		try {
			// Looking up this class by its own name yields the loader that loaded IconLib, so
			// icons are found wherever this class itself was found.
			cl = Class.forName("edu.iastate.jtm.gui.IconLib").getClassLoader();
		} catch(Exception e) {
			// Without a loader no icon could be loaded, so a failed lookup prints the trace and
			// ends the program with status -1.
			e.printStackTrace();
			System.exit(-1);
		}
	}
	
	/**
	 * When large is true this returns the BeanAdd24 image from the development folder, otherwise
	 * BeanAdd16. Each is read once and then reused.
	 */
	public static Icon getBeanAddIcon(boolean large){
		if(large){
			// A null field means the icon is not loaded yet. Nothing resets the field once it is
			// assigned, so this branch runs only on the first large request.
			if(beanAddLarge == null){
				// getResource returns null when the file is not on the class path, and that null
				// goes straight to the ImageIcon constructor.
				beanAddLarge = new ImageIcon(cl.getResource("toolbarButtonGraphics/development/BeanAdd24.gif"));
			}
			return beanAddLarge;
		}
		if(beanAddSmall == null){
			// The small variant is cached apart from the large one, so asking for both sizes reads
			// two files.
			beanAddSmall = new ImageIcon(cl.getResource("toolbarButtonGraphics/development/BeanAdd16.gif"));
		}
		return beanAddSmall;
	}
	
	/**
	 * About icon from the general folder. The small branch below is reached only when large is
	 * false.
	 */
	public static Icon getAboutIcon(boolean large){
		if(large){
			if(aboutLarge == null){
				aboutLarge = new ImageIcon(cl.getResource("toolbarButtonGraphics/general/About24.gif"));
			}
			return aboutLarge;
		}
		if(aboutSmall == null){
			aboutSmall = new ImageIcon(cl.getResource("toolbarButtonGraphics/general/About16.gif"));
		}
		return aboutSmall;
	}
	/**
	 * Contextual help icon from the general folder. The first call for a size pays for reading the
	 * image; later calls only test the field.
	 */
	public static Icon getContextualHelpIcon(boolean large){
		if(large){
			if(contextualHelpLarge == null){
				contextualHelpLarge = new ImageIcon(cl.getResource("toolbarButtonGraphics/general/ContextualHelp24.gif"));
			}
			return contextualHelpLarge;
		}
		if(contextualHelpSmall == null){
			contextualHelpSmall = new ImageIcon(cl.getResource("toolbarButtonGraphics/general/ContextualHelp16.gif"));
		}
		return contextualHelpSmall;
	}
	/**
	 * Copy icon from general/Copy24.gif or Copy16.gif. Callers all receive the one shared cached
	 * instance, not a copy.
	 */
	public static Icon getCopyIcon(boolean large){
		if(large){
			if(copyLarge == null){
				copyLarge = new ImageIcon(cl.getResource("toolbarButtonGraphics/general/Copy24.gif"));
			}
			return copyLarge;
		}
		if(copySmall == null){
			copySmall = new ImageIcon(cl.getResource("toolbarButtonGraphics/general/Copy16.gif"));
		}
		return copySmall;
	}
	/**
	 * Edit icon from the general folder. The boolean only chooses which of the two cached fields
	 * is checked and filled.
	 */
	public static Icon getEditIcon(boolean large){
		if(large){
			if(editLarge == null){
				editLarge = new ImageIcon(cl.getResource("toolbarButtonGraphics/general/Edit24.gif"));
			}
			return editLarge;
		}
		if(editSmall == null){
			editSmall = new ImageIcon(cl.getResource("toolbarButtonGraphics/general/Edit16.gif"));
		}
		return editSmall;
	}
	/**
	 * Refresh icon from the general folder, loaded once per size.
	 */
	public static Icon getRefreshIcon(boolean large){
		if(large){
			if(refreshLarge == null){
				refreshLarge = new ImageIcon(cl.getResource("toolbarButtonGraphics/general/Refresh24.gif"));
			}
			return refreshLarge;
		}
		if(refreshSmall == null){
			refreshSmall = new ImageIcon(cl.getResource("toolbarButtonGraphics/general/Refresh16.gif"));
		}
		return refreshSmall;
	}
	/**
	 * Stop icon from the general folder, not from the media folder that the playback icons below
	 * use.
	 */
	public static Icon getStopIcon(boolean large){
		if(large){
			if(stopLarge == null){
				stopLarge = new ImageIcon(cl.getResource("toolbarButtonGraphics/general/Stop24.gif"));
			}
			return stopLarge;
		}
		if(stopSmall == null){
			stopSmall = new ImageIcon(cl.getResource("toolbarButtonGraphics/general/Stop16.gif"));
		}
		return stopSmall;
	}
	/**
	 * New icon: general/New24.gif when large is true, New16.gif otherwise.
	 */
	public static Icon getNewIcon(boolean large){
		if(large){
			if(newLarge == null){
				newLarge = new ImageIcon(cl.getResource("toolbarButtonGraphics/general/New24.gif"));
			}
			return newLarge;
		}
		if(newSmall == null){
			newSmall = new ImageIcon(cl.getResource("toolbarButtonGraphics/general/New16.gif"));
		}
		return newSmall;
	}
	/**
	 * Properties icon, loaded on first use into propertiesLarge or propertiesSmall.
	 */
	public static Icon getPropertiesIcon(boolean large){
		if(large){
			if(propertiesLarge == null){
				propertiesLarge = new ImageIcon(cl.getResource("toolbarButtonGraphics/general/Properties24.gif"));
			}
			return propertiesLarge;
		}
		if(propertiesSmall == null){
			propertiesSmall = new ImageIcon(cl.getResource("toolbarButtonGraphics/general/Properties16.gif"));
		}
		return propertiesSmall;
	}
	
	/**
	 * Replace icon from the general folder. It loads its own files and does not depend on the find
	 * or search icons.
	 */
	public static Icon getReplaceIcon(boolean large){
		if(large){
			if(replaceLarge == null){
				replaceLarge = new ImageIcon(cl.getResource("toolbarButtonGraphics/general/Replace24.gif"));
			}
			return replaceLarge;
		}
		if(replaceSmall == null){
			replaceSmall = new ImageIcon(cl.getResource("toolbarButtonGraphics/general/Replace16.gif"));
		}
		return replaceSmall;
	}
	
	/**
	 * Cut icon. The field for a given size stays null until that size is first requested.
	 */
	public static Icon getCutIcon(boolean large){
		if(large){
			if(cutLarge == null){
				cutLarge = new ImageIcon(cl.getResource("toolbarButtonGraphics/general/Cut24.gif"));
			}
			return cutLarge;
		}
		if(cutSmall == null){
			cutSmall = new ImageIcon(cl.getResource("toolbarButtonGraphics/general/Cut16.gif"));
		}
		return cutSmall;
	}
	
	/**
	 * Delete icon from the general folder, cached per size.
	 */
	public static Icon getDeleteIcon(boolean large){
		if(large){
			if(deleteLarge == null){
				deleteLarge = new ImageIcon(cl.getResource("toolbarButtonGraphics/general/Delete24.gif"));
			}
			return deleteLarge;
		}
		if(deleteSmall == null){
			deleteSmall = new ImageIcon(cl.getResource("toolbarButtonGraphics/general/Delete16.gif"));
		}
		return deleteSmall;
	}
	
	/**
	 * Open icon from the general folder, cached per size.
	 */
	public static Icon getOpenIcon(boolean large){
		if(large){
			if(openLarge == null){
				openLarge = new ImageIcon(cl.getResource("toolbarButtonGraphics/general/Open24.gif"));
			}
			return openLarge;
		}
		if(openSmall == null){
			openSmall = new ImageIcon(cl.getResource("toolbarButtonGraphics/general/Open16.gif"));
		}
		return openSmall;
	}
	/**
	 * History icon from the general folder, cached per size.
	 */
	public static Icon getHistoryIcon(boolean large){
		if(large){
			if(historyLarge == null){
				historyLarge = new ImageIcon(cl.getResource("toolbarButtonGraphics/general/History24.gif"));
			}
			return historyLarge;
		}
		if(historySmall == null){
			historySmall = new ImageIcon(cl.getResource("toolbarButtonGraphics/general/History16.gif"));
		}
		return historySmall;
	}
	/**
	 * Back arrow from the navigation folder, which also supplies the forward, up, down and home
	 * icons below.
	 */
	public static Icon getBackIcon(boolean large){
		if(large){
			if(backLarge == null){
				backLarge = new ImageIcon(cl.getResource("toolbarButtonGraphics/navigation/Back24.gif"));
			}
			return backLarge;
		}
		if(backSmall == null){
			backSmall = new ImageIcon(cl.getResource("toolbarButtonGraphics/navigation/Back16.gif"));
		}
		return backSmall;
	}
	/**
	 * Forward arrow from the navigation folder, stored in forwardLarge or forwardSmall on first
	 * use.
	 */
	public static Icon getForwardIcon(boolean large){
		if(large){
			if(forwardLarge == null){
				forwardLarge = new ImageIcon(cl.getResource("toolbarButtonGraphics/navigation/Forward24.gif"));
			}
			return forwardLarge;
		}
		if(forwardSmall == null){
			forwardSmall = new ImageIcon(cl.getResource("toolbarButtonGraphics/navigation/Forward16.gif"));
		}
		return forwardSmall;
	}
	/**
	 * Up arrow from the navigation folder, cached per size.
	 */
	public static Icon getUpIcon(boolean large){
		if(large){
			if(upLarge == null){
				upLarge = new ImageIcon(cl.getResource("toolbarButtonGraphics/navigation/Up24.gif"));
			}
			return upLarge;
		}
		if(upSmall == null){
			upSmall = new ImageIcon(cl.getResource("toolbarButtonGraphics/navigation/Up16.gif"));
		}
		return upSmall;
	}
	/**
	 * Down arrow from the navigation folder, cached per size.
	 */
	public static Icon getDownIcon(boolean large){
		if(large){
			if(downLarge == null){
				downLarge = new ImageIcon(cl.getResource("toolbarButtonGraphics/navigation/Down24.gif"));
			}
			return downLarge;
		}
		if(downSmall == null){
			downSmall = new ImageIcon(cl.getResource("toolbarButtonGraphics/navigation/Down16.gif"));
		}
		return downSmall;
	}
	/**
	 * Home icon from the navigation folder, cached per size.
	 */
	public static Icon getHomeIcon(boolean large){
		if(large){
			if(homeLarge == null){
				homeLarge = new ImageIcon(cl.getResource("toolbarButtonGraphics/navigation/Home24.gif"));
			}
			return homeLarge;
		}
		if(homeSmall == null){
			homeSmall = new ImageIcon(cl.getResource("toolbarButtonGraphics/navigation/Home16.gif"));
		}
		return homeSmall;
	}
	/**
	 * Play icon from the media folder, which also supplies the back-play, rewind, fast-forward and
	 * step icons.
	 */
	public static Icon getPlayIcon(boolean large){
		if(large){
			if(playLarge == null){
				playLarge = new ImageIcon(cl.getResource("toolbarButtonGraphics/media/Play24.gif"));
			}
			return playLarge;
		}
		if(playSmall == null){
			playSmall = new ImageIcon(cl.getResource("toolbarButtonGraphics/media/Play16.gif"));
		}
		return playSmall;
	}
	/**
	 * BackPlay icon from the media folder, cached per size.
	 */
	public static Icon getBackPlayIcon(boolean large){
		if(large){
			if(backPlayLarge == null){
				backPlayLarge = new ImageIcon(cl.getResource("toolbarButtonGraphics/media/BackPlay24.gif"));
			}
			return backPlayLarge;
		}
		if(backPlaySmall == null){
			backPlaySmall = new ImageIcon(cl.getResource("toolbarButtonGraphics/media/BackPlay16.gif"));
		}
		return backPlaySmall;
	}
	/**
	 * Rewind icon from the media folder, cached per size.
	 */
	public static Icon getRewindIcon(boolean large){
		if(large){
			if(rewindLarge == null){
				rewindLarge = new ImageIcon(cl.getResource("toolbarButtonGraphics/media/Rewind24.gif"));
			}
			return rewindLarge;
		}
		if(rewindSmall == null){
			rewindSmall = new ImageIcon(cl.getResource("toolbarButtonGraphics/media/Rewind16.gif"));
		}
		return rewindSmall;
	}
	/**
	 * FastForward icon from the media folder, cached per size.
	 */
	public static Icon getFastForwardIcon(boolean large){
		if(large){
			if(fastForwardLarge == null){
				fastForwardLarge = new ImageIcon(cl.getResource("toolbarButtonGraphics/media/FastForward24.gif"));
			}
			return fastForwardLarge;
		}
		if(fastForwardSmall == null){
			fastForwardSmall = new ImageIcon(cl.getResource("toolbarButtonGraphics/media/FastForward16.gif"));
		}
		return fastForwardSmall;
	}
	/**
	 * StepForward icon from the media folder, cached per size.
	 */
	public static Icon getStepForwardIcon(boolean large){
		if(large){
			if(stepForwardLarge == null){
				stepForwardLarge = new ImageIcon(cl.getResource("toolbarButtonGraphics/media/StepForward24.gif"));
			}
			return stepForwardLarge;
		}
		if(stepForwardSmall == null){
			stepForwardSmall = new ImageIcon(cl.getResource("toolbarButtonGraphics/media/StepForward16.gif"));
		}
		return stepForwardSmall;
	}
	/**
	 * StepBack icon from the media folder, cached per size.
	 */
	public static Icon getStepBackIcon(boolean large){
		if(large){
			if(stepBackLarge == null){
				stepBackLarge = new ImageIcon(cl.getResource("toolbarButtonGraphics/media/StepBack24.gif"));
			}
			return stepBackLarge;
		}
		if(stepBackSmall == null){
			stepBackSmall = new ImageIcon(cl.getResource("toolbarButtonGraphics/media/StepBack16.gif"));
		}
		return stepBackSmall;
	}
	/**
	 * Search icon from the general folder. It is separate from getFindIcon, which loads Find24 or
	 * Find16.
	 */
	public static Icon getSearchIcon(boolean large){
		if(large){
			if(searchLarge == null){
				searchLarge = new ImageIcon(cl.getResource("toolbarButtonGraphics/general/Search24.gif"));
			}
			return searchLarge;
		}
		if(searchSmall == null){
			searchSmall = new ImageIcon(cl.getResource("toolbarButtonGraphics/general/Search16.gif"));
		}
		return searchSmall;
	}
	/**
	 * Find icon from the general folder, cached per size.
	 */
	public static Icon getFindIcon(boolean large){
		if(large){
			if(findLarge == null){
				findLarge = new ImageIcon(cl.getResource("toolbarButtonGraphics/general/Find24.gif"));
			}
			return findLarge;
		}
		if(findSmall == null){
			findSmall = new ImageIcon(cl.getResource("toolbarButtonGraphics/general/Find16.gif"));
		}
		return findSmall;
	}
	/**
	 * FindAgain icon from the general folder, cached apart from the plain find icon.
	 */
	public static Icon getFindAgainIcon(boolean large){
		if(large){
			if(findAgainLarge == null){
				findAgainLarge = new ImageIcon(cl.getResource("toolbarButtonGraphics/general/FindAgain24.gif"));
			}
			return findAgainLarge;
		}
		if(findAgainSmall == null){
			findAgainSmall = new ImageIcon(cl.getResource("toolbarButtonGraphics/general/FindAgain16.gif"));
		}
		return findAgainSmall;
	}
	/**
	 * Save icon from the general folder, cached per size.
	 */
	public static Icon getSaveIcon(boolean large){
		if(large){
			if(saveLarge == null){
				saveLarge = new ImageIcon(cl.getResource("toolbarButtonGraphics/general/Save24.gif"));
			}
			return saveLarge;
		}
		if(saveSmall == null){
			saveSmall = new ImageIcon(cl.getResource("toolbarButtonGraphics/general/Save16.gif"));
		}
		return saveSmall;
	}
	/**
	 * Loads any class path resource by its full name, such as "mark_all.gif" at the root, as the
	 * header renderers do. A new ImageIcon is built on each call, so a caller that needs to reuse
	 * an icon must keep the result.
	 */
	public static Icon getIcon(String path){
		return new ImageIcon(cl.getResource(path));
	}
}
