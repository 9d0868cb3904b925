/*
 * Holds app-wide static settings: API base address, platform label, key values and shared integer
 * codes.
 */
package com.dravanor.data;

public class AppConfig {
	public static String baseUrl="https://www.api-host.example/api/";	
	public static String platformName="Android";	
	public static String apiKey="YOUR_API_KEY";	
	public static String fileUrlKey="fileUrl";
	
	public static int modeTwo=2,modeThree=3, checkoutRequestCode=4;
	

}
