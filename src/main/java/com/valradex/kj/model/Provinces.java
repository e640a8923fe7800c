/*
 * Holds the picker's three-level tree as nested serializable beans: the outer object wraps a list
 * of Province, each Province holds its City list, and each City holds its districts as plain
 * strings. Every list field starts null and is only filled through its setter.
 */
package com.valradex.kj.model;

import java.io.Serializable;
import java.util.List;

/**
 * The location picker's data: provinces, each with its cities, each with its districts.
 */
public class Provinces implements Serializable {

	private static final long serialVersionUID = 1L;
	private List<Province> provinces;

	public List<Province> getProvinces() {
		return provinces;
	}

	public void setProvinces(List<Province> provinces) {
		this.provinces = provinces;
	}

	public static class Province implements Serializable {

		private static final long serialVersionUID = 1L;
		private String name;
		private List<City> cities;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public List<City> getCities() {
			return cities;
		}

		public void setCities(List<City> cities) {
			this.cities = cities;
		}
	}

	public static class City implements Serializable {

		private static final long serialVersionUID = 1L;
		private String name;
		/**
		 * Districts are bare names rather than beans, so this level ends the tree.
		 */
		private List<String> districts;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public List<String> getDistricts() {
			return districts;
		}

		public void setDistricts(List<String> districts) {
			this.districts = districts;
		}
	}
}
