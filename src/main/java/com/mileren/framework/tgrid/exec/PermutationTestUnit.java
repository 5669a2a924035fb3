/*
 * Pairs a loaded test class and its configuration with the Permutation it came from. Identity is
 * defined by the raw permutation line, ignoring case, so equal lines yield equal units and equal
 * hashes.
 */
package com.mileren.framework.tgrid.exec;

import com.mileren.tgrid.client.launcher.AbstractTestUnit;
import com.mileren.tgrid.client.launcher.TestUnitConfiguration;

public class PermutationTestUnit extends AbstractTestUnit
{
    private static final long serialVersionUID = 1L;

    private final Permutation permutation;

    public PermutationTestUnit( String testClassName, TestUnitConfiguration testConfig, Permutation permutation ) throws ClassNotFoundException
    {
        // Here the superclass receives only the class name, and this constructor may throw
        // ClassNotFoundException.
        super(testClassName, testConfig);
        this.permutation = permutation;
    }

    public PermutationTestUnit( Class testClass, TestUnitConfiguration testConfig, Permutation permutation )
    {
        super(testClass,testConfig);
        this.permutation = permutation;
    }

    public Permutation getPermutation()
    {
        return permutation;
    }
    
    public String toString(){
        return this.permutation.toString();
    }
    
    /**
     * Two units are equal when their raw permutation lines match, ignoring case; hashCode folds the
     * case the same way.
     */
    public boolean equals(Object obj){
        if(obj instanceof PermutationTestUnit){
            PermutationTestUnit other = (PermutationTestUnit) obj;
            return this.getPermutation().getPermutationString().equalsIgnoreCase( other.getPermutation().getPermutationString() );
        }
        else{ 
            return false;
        }
    }

    public int hashCode(){
        int hash = 0;
        for (char c : this.getPermutation().getPermutationString().toCharArray())
            hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(c));
        return hash;
    }
}
