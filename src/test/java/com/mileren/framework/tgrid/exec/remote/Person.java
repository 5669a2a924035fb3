package com.mileren.framework.tgrid.exec.remote;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Test entity mapped by the hibernate.cfg.xml next to it, on the PERSON table.
 */
@Entity
@Table(name = "PERSON")
public class Person
{
    /**
     * The id maps to the primary key column ID of PERSON.
     */
    @Id
    private Integer id;

    private String name;

    /**
     * JPA needs a no-argument constructor to build an instance from a row.
     */
    public Person()
    {
    }

    public Person(Integer id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public Integer getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }
}
