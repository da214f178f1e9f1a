/*
 * Runs the system_profiler command through a ConsoleScripter with one data type argument and
 * parses its text output for the hardware model name, the OS version split in two, and an Ethernet
 * MAC address. Each getter has a no-argument form that fetches the output and a String form that
 * only parses, so saved text can be parsed directly, as main does. Parsing splits on newlines and
 * matches line prefixes; when nothing matches, the result is an empty string or null array
 * elements.
 */
package norronia.osx.system_profiler;

import norronia.osx.console.ConsoleScripter;

import java.io.FileReader;

public class SystemProfiler {
    private ConsoleScripter console;

    public SystemProfiler()
    {
        console = new ConsoleScripter("system_profiler");
    }

    public String getHardwareModelName()
    {
        return getHardwareModelName(console.fireAndWaitReturn("SPHardwareDataType"));
    }

    public String getHardwareModelName(String hardwareInfo)
    {
        String[] lines = hardwareInfo.split("\n");
        for (String line: lines)
        {
            line = line.trim();
            // "Model Name:" is 11 characters, so substring(11) keeps only the value, e.g. "Model
            // Name: X" gives "X".
            if (line.startsWith("Model Name:"))
                return line.substring(11).trim();
        }
        return "";
    }

    public String[] getOSVersion()
    {
        return getOSVersion(console.fireAndWaitReturn("SPSoftwareDataType"));
    }

    public String[] getOSVersion(String system)
    {
        // Both elements stay null unless some "System Version:" line holds two dots; a later
        // matching line overwrites an earlier one.
        String[] OS = new String[2];
        String[] lines = system.split("\n");
        for (String line: lines)
        {
            line = line.trim();
            if (line.startsWith("System Version:"))
            {
                line = line.replace("System Version:", "").trim();
                // For "10.9.5" the second dot is at index 4, giving "10.9" and "5".
                int index = indexOf2ndDot(line);
                if (index != -1)
                {
                    OS[0] = line.substring(0, index);
                    OS[1] = line.substring(index + 1);
                }
            }
        }
        return OS;
    }

    /**
     * Returns the index of the second '.', or -1 when the string has fewer than two.
     */
    private static int indexOf2ndDot(String str)
    {
        boolean foundFirst = false;
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            if (chars[i] == '.')
            {
                if (foundFirst)
                    return i;
                foundFirst = true;
            }
        }
        return -1;
    }

    public String getEthernetMac()
    {
        return getEthernetMac(console.fireAndWaitReturn("SPNetworkDataType"));
    }

    public String getEthernetMac(String networkInfo)
    {
        String[] lines = networkInfo.split("\n");
        for (int i = 0; i < lines.length; i++)
        {
            // Matching depends on exact indentation: four spaces for the outer header, six for the
            // inner one, ten for the MAC line, which must directly follow the inner header.
            if (lines[i].startsWith("    Ethernet:"))
            {
                while (i + 1 < lines.length)
                {
                    //forward one
                    i++;
                    if (lines[i].startsWith("      Ethernet:") && i + 1 < lines.length){
                        //forward one
                        i++;
                        if (lines[i].startsWith("          MAC Address:"))
                        {
                            lines[i] = lines[i].trim();
                            // After trimming, "MAC Address: " is 13 characters, so the rest is the
                            // address.
                            return lines[i].substring(13);
                        }
                    }
                }
            }
        }
        return "";
    }



    public static void main(String[] args) {
        try {
            SystemProfiler sys = new SystemProfiler();
            // Reads a saved profile in 20-character chunks and parses it without running the
            // command.
            FileReader fileReader = new FileReader("hardware_profile.txt");
            char[] buffer = new char[20];
            String contents = "";
            int count;
            while ( (count = fileReader.read(buffer)) != -1)
            {
                contents += new String(buffer, 0, count);
            }
            String result = sys.getHardwareModelName(contents);
            System.out.print(result);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
