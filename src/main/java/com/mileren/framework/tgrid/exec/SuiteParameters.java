/*
 * Wraps suite factory arguments and reads the optional external permutation file path from them.
 */
package com.mileren.framework.tgrid.exec;

import com.mileren.framework.tgrid.util.Parameters;
import com.mileren.tgrid.tools.TGridHelper;

public class SuiteParameters extends Parameters
{
    private static final long serialVersionUID = -106763854683283541L;

    private static String EXTERNAL_PERMUTATION_ARG = "externalPermutationFile";

    public SuiteParameters( String[] args )
    {
        super( args );
    }

    public SuiteParameters( String args )
    {
        // Splits the string on spaces and hands the tokens to the array constructor.
        this( TGridHelper.tokenize( args , " " ).toArray( new String[0] ) );
    }

    public String getExternalPermutationFile()
    {
        // Null when absent, which makes newSuiteInstance scan the jars.
        return super.getProperty( EXTERNAL_PERMUTATION_ARG , null );
    }

}
