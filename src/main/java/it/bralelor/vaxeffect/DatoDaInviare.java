package it.bralelor.vaxeffect;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DatoDaInviare implements URLToString {
	// Nomi che vogliamo siano passati sull'URL
	public final String idDato,value;
	
	public DatoDaInviare(String idDato, String value) {
		this.idDato = idDato;
		this.value = value;
	}
	
	// ritorna il dato da inviare nella forma nome=valore, codificato in UTF-8 per l'URL
	@Override
	public String URLString() throws UnsupportedEncodingException {
		// Both name and value are encoded, so an '=' or '&' inside either cannot break the pair.
		return URLEncoder.encode(this.idDato, "UTF-8") + "=" + URLEncoder.encode(this.value,"UTF-8");
	}
}
