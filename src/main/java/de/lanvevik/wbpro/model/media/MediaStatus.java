package de.lanvevik.wbpro.model.media;

/**
 * Stored by name() in MEDIAS.STATUS, so renaming a constant orphans existing rows.
 */
public enum MediaStatus {
	/** lokale Fotos, die noch nicht auf dem Server verlinkt sind **/		
	LOCAL,
	/** verlinkte Server-Fotos, die noch nicht lokal gespeichert wurden **/	
	REMOTE,
	/** lokale Fotos, die auch auf dem Server verlinkt sind **/
	SYNCHRONIZED
}
