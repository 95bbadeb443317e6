/*
 * Program entry point that only prints a banner line to standard output.
 */
package com.zentezo.automationReport;

public class App 
{
    public static void main( String[] args )
    {
        System.out.println( "---- Aspire reports ----" );
    }
}
