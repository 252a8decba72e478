/*
 * Shows a privacy notice that the user accepts by ticking two checkboxes. Acceptance stores the
 * current local date-time through MainActivity.ScriviFile and returns RISULTATO_OK. The accept
 * button stays dimmed until both boxes are ticked. Coming back to the screen after leaving it
 * finishes with BACKSPLASHSCREEN.
 */
package it.bralelor.vaxeffect;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.util.Date;

public class InformativaActivity extends AppCompatActivity {

	/**
	 * Set true at the end of onCreate and cleared by the first onResume, so only later resumes
	 * find it false.
	 */
	private boolean isOncreate = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_informativa);
		CheckBox cb=findViewById(R.id.checkbox_privacy);
		Spanned s=Html.fromHtml(getString(R.string.Informativa_privacy_letta));
		cb.setText(s);
		Button btnInvia=findViewById(R.id.bottomInvia);
		// Only the look is changed here; enabling and disabling happen in onCheckboxClicked.
		btnInvia.setAlpha(0.5f);
		isOncreate=true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On first start onResume follows onCreate with the flag still true, so the activity stays
		// open.
		if(!isOncreate){
			// Si sta tornando indietro dopo aver lasciato l'activity
			this.setResult(MainActivity.BACKSPLASHSCREEN);
			finish();
		}
		isOncreate=false;
	}

	public void onClickPerSaperne(View v) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.InformativaURL)));
		startActivity(browserIntent);
	}

	public void onClickInformativaAccept(View v) {
		CheckBox cb=findViewById(R.id.checkbox_privacy);
		CheckBox cb2=findViewById(R.id.checkbox_minori);
		// Does nothing unless both boxes are ticked.
		if(cb.isChecked() && cb2.isChecked()) {
			DateFormat date = DateFormat.getDateTimeInstance();
			String dateString = date.format(new Date());
			MainActivity.ScriviFile(this, getString(R.string.InformativaFileName), dateString);
			this.setResult(MainActivity.RISULTATO_OK);
			finish();
		}
	}

	public void onCheckboxClicked(View v){
		CheckBox cb=findViewById(R.id.checkbox_privacy);
		CheckBox cb2=findViewById(R.id.checkbox_minori);
		Button btnInvia=findViewById(R.id.bottomInvia);
		if (cb.isChecked() && cb2.isChecked()) {
			// Pulsante "Accetto"
			btnInvia.setEnabled(true);
			btnInvia.setClickable(true);
			btnInvia.setAlpha(1.0f);
		}else {
			// disattivo pulsante
			btnInvia.setEnabled(false);
			btnInvia.setClickable(false);
			btnInvia.setAlpha(0.5f);
		}
	}
}
