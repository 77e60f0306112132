package jp.galnovo.la.aide.android.snapcard;

import android.content.ContentResolver;
import android.util.DisplayMetrics;

/**
 * アプリケーションコンテナクラス。
 * 
 * アプリケーション内で使用する共通的な情報を
 * 一時的に保存しておくためのクラスです。
 */
public class AppContainer{
	/**ディスプレイ情報*/
	private static DisplayMetrics displayMetrics = null;
	/**コンテントリゾルバ*/
	private static ContentResolver contentResolver = null;
	
	/**
	 * ディスプレイ情報を取得します。
	 * 
	 * @return ディスプレイ情報
	 */
	public static DisplayMetrics getDisplayMetrics(){
		return displayMetrics;
	}
	/**
	 * ディスプレイ情報を保持します。
	 * 
	 * @param displayMetrics ディスプレイ情報
	 */
	public static void setDisplayMetrics(DisplayMetrics displayMetrics){
		// Set this before any MainView is built; its constructor reads these metrics without a
		// null check.
		AppContainer.displayMetrics = displayMetrics;
	}
	
	/**
	 * コンテントリゾルバを取得します。
	 * 
	 * @return コンテントリゾルバ
	 */
	public static ContentResolver getContentResolver(){
		return contentResolver;
	}
	/**
	 * コンテントリゾルバを保持します。
	 * 
	 * @param resolver コンテントリゾルバ
	 */
	public static void setContentResolver(ContentResolver resolver){
		// Set this before loadCardBitmap runs; it opens image streams through this resolver
		// without a null check.
		AppContainer.contentResolver = resolver;
	}
}
