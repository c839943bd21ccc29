/*
 * Holds one past trip as ten strings, all set once by the constructor and never changed
 * afterwards. Only seven of them have getters, so idsafar, timesafar and level are stored but
 * cannot be read back from outside this class.
 */
package com.example.eltaxi_driver;

/**
 * One past trip of the driver, as Pishin reads it from pishinedriver.php and AdapterPishin shows it.
 */
public class Modelpishin {
    /**
     * Every value stays as the text it was given. Price and date therefore keep whatever format
     * the caller supplied, since nothing is parsed or checked here.
     */
    private String idsafar, drivername, drivercar, driverpicurl, startadres, endadress, pricesafar,
            datesafar, timesafar, level;

    public Modelpishin(String idsafar, String drivername, String drivercar, String driverpicurl, String startadres,
                       String endadress, String pricesafar, String datesafar, String timesafar, String level) {
        this.idsafar = idsafar;
        this.drivername = drivername;
        this.drivercar = drivercar;
        this.driverpicurl = driverpicurl;
        this.startadres = startadres;
        this.endadress = endadress;
        this.pricesafar = pricesafar;
        this.datesafar = datesafar;
        this.timesafar = timesafar;
        this.level = level;
    }

    public String getDrivername() { return drivername; }

    public String getDrivercar() { return drivercar; }

    public String getDriverpicurl() { return driverpicurl; }

    public String getStartadres() { return startadres; }

    public String getEndadress() { return endadress; }

    public String getPricesafar() { return pricesafar; }

    public String getDatesafar() { return datesafar; }
}
