/*
 * Login screen. The button reads both fields and runs a new LoginTask. When the task reports
 * completion, the screen finishes, and it opens MainActivity first only if start was called with
 * openMain true.
 */
package nl.welvator.nva.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import nl.welvator.nva.R;
import nl.welvator.nva.service.listeners.OnCompleteListener;
import nl.welvator.nva.service.tasks.LoginTask;

/**
 * Login screen. LoginTask posts the typed user name and password and stores the session.
 */
public class LoginActivity extends AbstractActivity {

	/**
	 * The extra is written by start and read by the completion listener.
	 */
	private static final String EXTRA_OPEN_MAIN = "openMain";

	/**
	 * @param openMain true opens MainActivity after the login; false returns to the screen underneath
	 */
	public static void start(Context context, boolean openMain) {
		Intent intent = new Intent(context, LoginActivity.class);
		intent.putExtra(EXTRA_OPEN_MAIN, openMain);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String username = ((EditText) findViewById(R.id.username)).getText().toString();
				String password = ((EditText) findViewById(R.id.password)).getText().toString();
				LoginTask task = new LoginTask(LoginActivity.this, username, password);
				task.setOnCompleteListener(new OnCompleteListener() {
					@Override
					public void complete() {
						// When the screen was started without this extra, the default false
						// applies and finishing shows the screen underneath.
						if (getIntent().getBooleanExtra(EXTRA_OPEN_MAIN, false)) {
							startActivity(new Intent(LoginActivity.this, MainActivity.class));
						}
						finish();
					}
				});
				// Each tap creates and runs a fresh task with the current field values.
				task.execute();
			}
		});
	}
}
