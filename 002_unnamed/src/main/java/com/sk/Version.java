/*
 * Prints version information for the client to standard output, and the first command-line
 * argument picks how much. With "-v" as the first argument, main writes a long fixed report: a
 * header, build details, a device and symbol list, and then one block per component giving its own
 * version, date and tag. With any other argument, or none, it writes only the short version
 * string. Both paths take that string from getVersion, so the short output and the "Version:" line
 * of the long report always match. Nothing is stored between calls, and the output depends only on
 * the arguments.
 */
package com.sk;

/**
 * Has only static members and no fields, so callers use it without creating an instance.
 */
public class Version {

	/**
	 * Writes everything through System.out.println, so each call ends with a line separator. Apart
	 * from the first argument, the arguments are ignored.
	 */
	public static void main(String[] args) {
		// The length test must come first: with an empty array, reading args[0] would throw
		// ArrayIndexOutOfBoundsException. Putting the literal on the left of equals also keeps a
		// null first element from throwing. The match is exact and case-sensitive, so "-V", "--v"
		// or "-v " fall to the short branch. A "-v" given only as the second argument, as in {"x",
		// "-v"}, also gets the short output.
		if(args.length > 0 && "-v".equals(args[0])) {
			System.out.println("SK Java Client - Version Info:");
			// The embedded "\n" together with println's own line end leaves one blank line between
			// the dashed rule and the build details.
			System.out.println("------------------------------\n");
			System.out.println("Build Date: 2009-02-25 16:55:25");
			System.out.println("Built By: builduser");
			// Only this header line is built at run time, from getVersion. Every other value in
			// the report is a literal, so changing getVersion alone leaves the component blocks
			// below untouched.
			System.out.println("Version: " + Version.getVersion());
			System.out.println("Device:  soe_w705");
			System.out.println("Deriv:   atc");
			// The symbol list is printed exactly as written in one comma-separated string,
			// including the empty entries between consecutive commas. Nothing here splits or
			// checks it, so editing the literal changes the output directly.
			System.out.println("Symbols: soe_w705,soe,sonyericsson,filesystem,api_jsr179,api_nokiaui,api_jsr256_sensor,api_jsr229_payment,pim,api_svg,api_jsr172,api_mmapi,api_wma,api_wma11,api_chapi,api_wma20,api_satsa,api_jsr184,api_jsr180,api_jsr239_opengles,api_jsr238_internationalization,api_cldc11,api_midp21,api_midp20,support_video,no_sync_paint,,,,soe_w705");
			// Every component block has the same shape: a leading "\n" gives a blank line before
			// it, then the name on its own line, then tab-indented version, date and tag lines.
			// The blocks appear in the order of these println calls. To add a component, add
			// another call in the same shape at the wanted position.
			System.out.println("\nISKML\n\tversion= 1.15.2.21\n\tdate= Fri Oct  3 11:01:11 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nContentServer\n\tversion= 1.236.2.26\n\tdate= Mon Sep 29 13:13:22 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nInterpreterOperation\n\tversion= 1.17.2.2\n\tdate= Thu Jun 19 17:41:33 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nMain\n\tversion= 1.126.2.8\n\tdate= Mon Sep 29 13:13:22 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nRuntimeError\n\tversion= 1.2\n\tdate= Thu Nov  1 19:55:10 2007\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nConnectorBase\n\tversion= 1.2.2.1\n\tdate= Thu Feb 28 12:22:05 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nConnectorController\n\tversion= 1.2.2.9\n\tdate= Wed Jun 25 12:47:42 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nConnectorMessage\n\tversion= 1.1.4.3\n\tdate= Thu Jun 26 16:46:14 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nFileConnector\n\tversion= 1.2.2.2\n\tdate= Fri Apr 11 14:21:21 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nHttpConnector\n\tversion= 1.2.2.7\n\tdate= Thu Jun 26 16:46:14 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nLegacySMSConnector\n\tversion= 1.2.2.1\n\tdate= Sat Mar 15 13:32:42 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nMMSConnector\n\tversion= 1.2.2.3\n\tdate= Fri Apr 11 14:21:21 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nPoolObject\n\tversion= 1.2.2.2\n\tdate= Thu Mar  6 13:55:55 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nSMSConnector\n\tversion= 1.2.2.2\n\tdate= Thu Mar  6 13:55:55 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nHttpRequest\n\tversion= 1.1.2.1\n\tdate= Fri Mar 14 10:30:11 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nHttpResponse\n\tversion= 1.1.2.1\n\tdate= Fri Mar 14 10:30:11 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nServerHttpConnection\n\tversion= 1.1.2.3\n\tdate= Mon Mar 31 15:28:57 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nSocketHttpServer\n\tversion= 1.1.2.1\n\tdate= Fri Mar 14 10:30:11 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nAstConstants\n\tversion= 1.1.4.3\n\tdate= Thu Jun 19 17:41:33 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nAstNode\n\tversion= 1.1.4.2\n\tdate= Thu Jun 19 17:41:33 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nGenericCollectionImpl\n\tversion= 1.1.2.3\n\tdate= Thu Jun 19 17:41:33 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nICollection\n\tversion= 1.1.2.3\n\tdate= Thu Jun 19 17:41:33 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nIJSObject\n\tversion= 1.1.4.4\n\tdate= Thu Jun 19 17:41:33 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nJSInterpreter\n\tversion= 1.1.4.41\n\tdate= Mon Sep 15 11:00:50 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nJSObjectImpl\n\tversion= 1.1.4.4\n\tdate= Thu Jun 19 17:41:33 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nJSParser\n\tversion= 1.1.4.2\n\tdate= Thu Jun 19 17:41:33 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nJSTokeniser\n\tversion= 1.1.4.3\n\tdate= Mon Mar 31 15:13:41 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nPVal\n\tversion= 1.1.4.1\n\tdate= Tue Dec 18 14:13:20 2007\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nPreProcessor\n\tversion= 1.1.4.1\n\tdate= Thu Jun 19 17:41:33 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nStringObject\n\tversion= 1.1.4.1\n\tdate= Thu Jun 19 17:41:33 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nVarStore\n\tversion= 1.1.4.21\n\tdate= Fri Oct  3 11:05:23 2008\n\ttag= rel-4-0-3-2-20081009");
			// The per-component version numbers are separate literals with their own numbering.
			// They are not derived from getVersion, and nothing in the shown code ties them to it.
			System.out.println("\nAppLoader\n\tversion= 1.3.18.12\n\tdate= Fri Jul 18 11:14:58 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nBufStatService\n\tversion= 1.9.2.1\n\tdate= Thu Jun 19 17:41:32 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nCameraService\n\tversion= 1.3.22.1\n\tdate= Thu Jun 19 17:41:32 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nChannelManagementService\n\tversion= 1.39.2.6\n\tdate= Wed Jun 25 08:33:53 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nDeviceService\n\tversion= 1.8.2.18\n\tdate= Thu Sep 18 15:28:10 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nIService\n\tversion= 1.9\n\tdate= Tue Oct  9 12:50:33 2007\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nLogService\n\tversion= 1.10.2.4\n\tdate= Tue Jul 15 11:04:41 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nMediaPlayerService\n\tversion= 1.79.2.27\n\tdate= Thu Jul 17 07:39:00 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nPIMService\n\tversion= 1.2.22.3\n\tdate= Thu Sep 25 13:50:47 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nQATestService\n\tversion= 1.1.4.3\n\tdate= Thu Jun 19 17:41:32 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nSMSService\n\tversion= 1.24.2.2\n\tdate= Thu Jun 19 17:41:32 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nSyncService\n\tversion= 1.2.2.6\n\tdate= Thu Sep 18 10:57:39 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nDialogHandler\n\tversion= 1.4.6.5\n\tdate= Fri Jun 27 13:34:01 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nIUIListener\n\tversion= 1.4\n\tdate= Thu Nov  1 19:55:11 2007\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nPageCreator\n\tversion= 1.1.4.7\n\tdate= Fri Sep 19 14:50:26 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nSKCommand\n\tversion= 1.13.2.3\n\tdate= Fri Sep 19 14:50:26 2008\n\ttag= rel-4-0-3-2-20081009");
			// All blocks share one tag value, but it is repeated as a literal in each string.
			// Changing it means editing every line that holds it, not just one place.
			System.out.println("\nBaseComponent\n\tversion= 3.4.2.21\n\tdate= Thu Oct  9 16:13:26 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nBitmapFont\n\tversion= 3.7.2.2\n\tdate= Thu Feb 28 12:22:05 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nButton\n\tversion= 3.7.2.12\n\tdate= Wed Sep 17 13:06:39 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nClientCanvas\n\tversion= 3.11.2.17\n\tdate= Mon Sep 29 12:22:29 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nContainer\n\tversion= 3.15.2.20\n\tdate= Thu Oct  9 15:53:02 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nEllipse\n\tversion= 1.1.2.6\n\tdate= Thu Jun 19 17:41:32 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nIComponent\n\tversion= 3.4.2.5\n\tdate= Thu Jun 19 17:41:32 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nIItemGroup\n\tversion= 3.1.22.1\n\tdate= Thu Jun 19 17:41:32 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nImageComp\n\tversion= 1.1.4.5\n\tdate= Wed Sep 17 13:06:39 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nInputField\n\tversion= 3.7.2.12\n\tdate= Wed Sep 17 13:06:39 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nLabel\n\tversion= 1.4.4.7\n\tdate= Wed Sep 17 13:06:39 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nLine\n\tversion= 1.1.2.5\n\tdate= Thu Jun 19 17:41:32 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nList\n\tversion= 3.6.2.3\n\tdate= Thu Jun 19 17:41:32 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nPage\n\tversion= 1.1.4.6\n\tdate= Fri Sep 19 14:50:26 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nPrimitive\n\tversion= 3.1.2.8\n\tdate= Wed Sep 17 13:06:39 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nRectangle\n\tversion= 1.1.2.5\n\tdate= Thu Jun 19 17:41:32 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nSVGImageComp\n\tversion= 1.1.2.3\n\tdate= Thu Feb 28 12:22:05 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nSoftKey\n\tversion= 1.1.2.3\n\tdate= Fri Oct  3 12:48:47 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nTicker\n\tversion= 3.4.2.9\n\tdate= Wed Sep 17 13:06:39 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nVideoPlayer\n\tversion= 1.1.2.19\n\tdate= Wed Sep 17 13:06:39 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nBMPSaver\n\tversion= 1.1.4.1\n\tdate= Thu Feb 28 12:22:05 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nCameraUtil\n\tversion= 1.3\n\tdate= Tue Oct  9 12:50:33 2007\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nFormatDateUtil\n\tversion= 1.1.4.4\n\tdate= Tue Jun 24 14:15:06 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nHttpClient\n\tversion= 1.1.2.3\n\tdate= Thu Jun 19 17:41:32 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nIResourceConsumer\n\tversion= 1.1.22.1\n\tdate= Thu Jun 19 17:41:32 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nImageUtil\n\tversion= 1.9\n\tdate= Tue Oct  9 12:50:33 2007\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nLanguageMap\n\tversion= 1.10\n\tdate= Tue Oct  9 12:50:33 2007\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nResourceCache\n\tversion= 1.3\n\tdate= Wed Jun 13 16:01:40 2007\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nResourceDescriptor\n\tversion= 1.18.2.2\n\tdate= Tue May  6 10:58:39 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nResourceManager\n\tversion= 1.22.2.21\n\tdate= Thu Oct  9 16:13:26 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nStringCodec\n\tversion= 1.1.4.3\n\tdate= Tue Jun 24 13:00:53 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nUpdateManager\n\tversion= 1.115.2.18\n\tdate= Thu Oct  2 10:42:06 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nIXMLParser\n\tversion= 1.1.2.1\n\tdate= Tue Jan 15 10:07:45 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nIXParserHandler\n\tversion= 1.1.2.1\n\tdate= Tue Jan 15 10:07:45 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nJWSParser\n\tversion= 1.1.2.5\n\tdate= Tue Jul 15 11:05:09 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nPushParser\n\tversion= 1.1.2.6\n\tdate= Tue Jul 15 11:05:09 2008\n\ttag= rel-4-0-3-2-20081009");
			System.out.println("\nXMLParserFactory\n\tversion= 1.1.2.5\n\tdate= Tue Jul 15 11:05:09 2008\n\ttag= rel-4-0-3-2-20081009");
			// The last block ends the long report. After it nothing is printed: no footer, and no
			// repeat of the short version.
			System.out.println("\nXParser\n\tversion= 1.1.2.4\n\tdate= Wed Jul  9 15:44:48 2008\n\ttag= rel-4-0-3-2-20081009");
		}
		else {
			// Reached when the array is empty or the first argument is anything other than "-v".
			// For example, with no arguments the output is "4.0.3" followed by a line separator.
			System.out.println(Version.getVersion());
		}
	}
	
	/**
	 * Returns a constant literal, the same on every call, which main uses in both of its branches.
	 */
	public static String getVersion() {
		return "4.0.3";
	}
}
