/*
 * Hosts the OpenGL view full screen and ties it to the activity lifecycle. onCreate lets only one
 * instance run at a time, applies immersive flags, warns when the developer setting that finishes
 * activities is on, builds the view through the subclass's createView and feeds it the launch
 * intent. Lifecycle callbacks do their work only once initialized is set, so a duplicate instance
 * that finishes itself in onCreate skips them. Keys, accelerometer readings, activity results and
 * saved state are passed to the view. Destroying the initialized instance tears down the renderer,
 * flushes saves and ends the process.
 */
package com.zf;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.zf.utils.Logger;
import com.zf.pushes.ZPushes;

import java.util.Map;
import java.util.TreeMap;

public abstract class ZActivity extends FragmentActivity implements SensorEventListener {
	/**
	 * Set only by an instance that passes the single-instance check in onCreate; pause, resume,
	 * start, stop and destroy check it before touching the view.
	 */
	protected boolean initialized = false;
	/**
	 * Static, so it is shared by every instance in the process; true while an initialized instance
	 * is alive and cleared in onDestroy.
	 */
	protected static boolean instanceRunning = false;
	// Special object to display OpenGL content
	public ZView view;
	private static final String logTag = "ZActivity";
	private IntentInterpreter intentInterpreter;
	/**
	 * Built by setImmersiveMode on API 16 and up, null below that; kept so focus changes and
	 * reapplyUiFlags can set the same flags again.
	 */
	private Runnable uiFlagsRunner = null;
	
	/**
	 * Called once from onCreate with the root layout; the returned view is then added to that
	 * layout.
	 */
	protected abstract ZView createView(RelativeLayout layout);
	
	/**
	 * Before onCreate has built the view, only the field is set.
	 */
	public void setIntentInterpreter(IntentInterpreter interpreter) {
		intentInterpreter = interpreter;
		if (view != null) {
			view.setIntentInterpreter(interpreter);
		}
	}
	
	protected void clearIntentInterpreter() {
		setIntentInterpreter(null);
	}
	
	/**
	 * Stores push info in ZPushes static fields: pushType is the Local ordinal when the "isPush"
	 * extra is true, otherwise None, and pushId takes the "requestCode" extra, 0 when absent. Only
	 * when an interpreter is set is the intent turned into an event id for the view.
	 */
	private void handleIntent(Intent intent) {
		ZPushes.pushType = intent.getBooleanExtra("isPush", false) ?
				ZPushes.PushType.Local.ordinal() :
				ZPushes.PushType.None.ordinal();
		ZPushes.pushId = intent.getIntExtra("requestCode", 0);
		if (intentInterpreter != null) {
			int event = intentInterpreter.interpret(intent);
			view.addEvent(event);
		}
	}
	
	@SuppressLint({"InlinedApi", "NewApi"})
	@SuppressWarnings("deprecation")
	private void setImmersiveMode() {
		// On API 16 to 18 only the fullscreen flag is added; 19 and up also hides the navigation
		// bar with sticky immersive mode. Flags are ORed into the current visibility, so bits
		// already set stay.
		if (Build.VERSION.SDK_INT >= 16) {
			int uiFlags = getWindow().getDecorView().getSystemUiVisibility();
			uiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
			if (Build.VERSION.SDK_INT >= 19) {
				uiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
				uiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
				uiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
				uiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
				uiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
				uiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
			}
			// The anonymous Runnable can capture only a final local, hence the copy.
			final int uiFlags2 = uiFlags;
			uiFlagsRunner = new Runnable() {
				@Override
				public void run() {
					getWindow().getDecorView().setSystemUiVisibility(uiFlags2);
				}
			};
			uiFlagsRunner.run();
		} else {
			// Below API 16 the feature must be requested before setContentView, which is why
			// onCreate calls this before setting the layout.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	public void reapplyUiFlags() {
		if (uiFlagsRunner != null) {
			// Posted on the decor view to run 500 ms later rather than at once.
			getWindow().getDecorView().postDelayed(uiFlagsRunner, 500);
		}
	}
	
	@SuppressLint({"InlinedApi", "NewApi"})
	@SuppressWarnings("deprecation")
	private void showKeepActivitiesWarning() {
		Map<String, String> texts = new TreeMap<String, String>();
		texts.put("en", "Warning");
		texts.put("ru", "Внимание");
		texts.put("fr", "Attention ");
		texts.put("de", "Warnung");
		texts.put("ko", "경고");
		texts.put("zh", "警告");
		texts.put("ja", "警告");
		texts.put("es", "¡Advertencia!");
		texts.put("it", "Attenzione");
		texts.put("nl", "Let op");
		texts.put("br", "Aviso");
		texts.put("tr", "Uyarı");
		texts.put("he", "אזהרה");
		texts.put("ar", "تحذير");

		Map<String, String> recommendations = new TreeMap<String, String>();
		recommendations.put("en", "Please disable the \"Do not keep activities\" option in the device settings (Settings -> Developer options -> Do not keep activities).");
		recommendations.put("ru", "В настройках устройства выключите параметр «Не сохранять операции» (Настройки -> Параметры разработчика -> Не сохранять операции).");
		recommendations.put("fr", "Désactivez l'option \"Ne pas garder les activités\" dans les paramètres de l'appareil (Paramètres -> Options pour les développeurs -> Ne pas conserver activités).");
		recommendations.put("de", "Bitte deaktivieren Sie die \"Aktivitäten nicht beibehalten\"-Option in den Einstellungen des Geräts (Einstellungen -> Entwickleroptionen -> Aktionen nicht speichern).");
		recommendations.put("ko", "장치 설정에서 “액티비티 유지 안함” 옵션을 비활성화시키세요 (설정 -> 개발자 옵션 -> 액티비티 유지 안함)");
		recommendations.put("zh", "请在设备设置里取消“不要保存活动”选项 （设置－＞开发商选项－＞不要保存活动）。");
		recommendations.put("ja", "端末の設定の「アクティビティを保持しない」オプションを無効にしてください (「設定」→「開発者向けオプション」→「アクティビティを保持しない」)。");
		recommendations.put("es", "Deshabilita la opción \"No mantener actividades\" en los ajustes del dispositivo (Ajustes -> Opciones del desarrollo -> Destruir actividades).");
		recommendations.put("it", "Disattiva l'opzione \"Non conservare le attività\" nelle impostazioni del dispositivo (Impostazioni -> Opzioni sviluppatore -> Non conservare attività).");
		recommendations.put("nl", "Schakel de optie 'Activiteiten niet opslaan' uit in de apparaatinstellingen (Instellingen -> Opties voor ontwikkelaars -> Activiteiten niet opslaan).");
		recommendations.put("br", "Desative a opção \"Não manter atividades\" nas configurações do dispositivo (Configurações -> Opções do desenvolvedor -> Não manter atividades).");
		recommendations.put("tr", "Cihaz ayarlarında (Ayarlar -> Geliştirici seçenekleri -> Etkinlikleri saklama) \"Etkinlikleri saklama\" seçeneğini lütfen devre dışı bırakın.");
		recommendations.put("he", "בטל את האפשרות \"אל תשמור פעילויות\" בהגדרות המכשיר (הגדרות > אפשרויות מפתח > אל תשמור פעילויות).");
		recommendations.put("ar", "الرجاء تعطيل الخيار \"عدم الاحتفاظ بالأنشطة\" في إعدادات الجهاز (الإعدادات -> خيارات المطور -> عدم الاحتفاظ بالأنشطة).");

		// Falls back to English when the locale code has no entry, e.g. "pt" becomes "en". Both
		// maps use the same keys, so both lookups find a value.
		String lang = ZSystemInfo.getLocaleStatic();
		if (!texts.containsKey(lang)) {
			lang = "en";
		}
		
		// True here means the setting that finishes activities is on. It is read from
		// Settings.Global from API 17 and from Settings.System before that.
		boolean keepActivities = false;
		if (Build.VERSION.SDK_INT >= 17) {
			if (Settings.Global.getInt(getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) != 0) {
				keepActivities = true;
			}
		} else {
			if (Settings.System.getInt(getContentResolver(), Settings.System.ALWAYS_FINISH_ACTIVITIES, 0) != 0) {
				keepActivities = true;
			}
		}
		if (keepActivities) {
			new AlertDialog.Builder(this)
				.setTitle(texts.get(lang))
				.setMessage(recommendations.get(lang))
				.setNeutralButton("Ok", null)
				.show();
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		// Request code 0 is treated as the end of video playback, and the native call is queued on
		// the view rather than made here. Every result, code 0 included, is then passed to the
		// view.
		if (requestCode == 0) {
			view.queueEvent(new Runnable() {
				@Override
				public void run() {
					ZVideoActivity.nativePlaybackFinished();
				}
			});
		}
		view.dispatchActivityResult(requestCode, resultCode, data);
	}

	@SuppressLint({"InlinedApi", "NewApi"})
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runtime permission checks exist only from API 23; the request uses code 0, and the
		// answer arrives in onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= 23) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				Logger.log(logTag, "Permission is granted");
			} else {
				Logger.log(logTag, "Permission WRITE_EXTERNAL_STORAGE failed");
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
			}
		}

		Logger.log(logTag, "blood-activity");
		// A second instance started while one is alive finishes at once. Its initialized stays
		// false, so its later callbacks, onDestroy included, leave the running instance alone.
		if (instanceRunning) {
			Logger.log(logTag, "destroing half-blood-activity");
			finish();
			return;
		}
		setImmersiveMode();
		showKeepActivitiesWarning();

		initialized = true;
		instanceRunning = true;
		RelativeLayout layout = new RelativeLayout(this);
		view = createView(layout);
		// Drops any interpreter set while the view was built, so the launch intent below only
		// updates the push fields.
		clearIntentInterpreter();
		layout.addView(view);
		handleIntent(getIntent());
	    setContentView(layout);
	    Window window = getWindow();
	    if (window != null) {
	    	window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    }
	    // Volume keys then adjust the music stream while this activity is in front.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onDestroy() {
		// The renderer is destroyed before super.onDestroy, and saves are flushed after it.
		if (initialized) {
			instanceRunning = false;
			Logger.log(logTag, "blood-activity destroyed");
			view.destroyRenderer();
		}
		super.onDestroy();
		if (initialized) {
			view.flushSaves();
			System.runFinalization();
			// Ends the process, so static state such as instanceRunning starts fresh on the next
			// launch.
			System.exit(0);
		}
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent e) {
		return super.onGenericMotionEvent(e);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Consuming the down events stops the default handling, such as back finishing the
		// activity; the actions run on key up instead.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_SEARCH:
				return true;
			default:
				return super.onKeyDown(keyCode, msg);
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		boolean dispatched = false;
		// Back and menu go to the view; search is consumed with no action; any other key falls
		// through to the base class.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			dispatched = true;
			view.backPressed();
			break;
		case KeyEvent.KEYCODE_MENU:
			dispatched = true;
			view.menuPressed();
			break;
		case KeyEvent.KEYCODE_SEARCH:
			dispatched = true;
			break;
		}
		if (dispatched) {
			return true;
		}
		return super.onKeyUp(keyCode, msg);
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	@Override
	public void onPause() {
		if (initialized) {
			((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);
			view.onPause();
		}
		super.onPause();
	}


	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 0: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					Logger.log(logTag, "Permission ok: " + permissions[0] + " was " + grantResults[0]);

				} else if (grantResults.length > 0 && permissions.length > 0) {
					Logger.log(logTag, "Permission failed: " + permissions[0] + " was " + grantResults[0]);
				} else {
					Logger.log(logTag, "Permission request cancelled");
				}
				return;
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// An empty bundle is not passed to the view.
		if (!savedInstanceState.isEmpty()) {
			view.restoreState(savedInstanceState);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (initialized) {
			SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			// Accelerometer updates arrive at game rate until onPause unregisters them.
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
			view.onResume();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		view.saveState(outState);
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false keeps the search UI from opening.
		return false;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The current display rotation is passed along with each reading.
		view.onSensor(event, getWindowManager().getDefaultDisplay().getRotation());
	}
	

	@Override
	public void onStart(){
		super.onStart();
		if (initialized) {
			view.analyticsStart();
		}
	}
	
	@Override
	public void onStop(){
		super.onStop();
		if (initialized) {
			view.analyticsStop();
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Sets the saved flags again each time the window regains focus.
			if (uiFlagsRunner != null) {
				uiFlagsRunner.run();
			}
		}
	}
}
