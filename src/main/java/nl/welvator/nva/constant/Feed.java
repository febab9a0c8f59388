/*
 * Thirteen plain enum constants, one per named feed, with no data.
 */
package nl.welvator.nva.constant;

public enum Feed {
	AIOS,
	BEROEPSBELANGEN,
	CONGRESSEN,
	CONTACT,
	HERREGISTRATIE,
	KWALITEIT,
	NIEUWS,
	OVER_NVA,
	PIJNWIJZER,
	PUBLICATIES,
	SECTIES,
	VACATURES,
	WETENSCHAP
}
